/*
 * Exposes to React Native JavaScript, under the name ApkModule, a check of whether a package is
 * installed and a call to launch it, both handed to Util.
 */
package telneBex.apkUtil;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import util.Util;

/**
 * 检查APP是否已安装并打开APP
 */
public class ApkModule extends ReactContextBaseJavaModule {

    public ApkModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ApkModule";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }
    @ReactMethod
    public void isAppInstalled(final String packageName, final Promise pro) {
        try {
            pro.resolve(Util.isAppInstalled(packageName));
        } catch (Exception e) {
            // Any exception from the check rejects the promise with code "false" rather than
            // resolving false, so callers must handle rejection.
            pro.reject("false");
        }
    }
    @ReactMethod
    public void openApk(final String packageName) {
        // Failures are only logged; the caller gets no signal either way.
        try {
            Util.openApk(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
