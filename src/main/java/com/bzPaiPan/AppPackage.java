/*
 * Registers the app's native code with React Native. Each bridge context gets a fresh ApkModule
 * and NewUpdateModule, in that order, and no view managers.
 */
package com.bzPaiPan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

import telneBex.apkUtil.ApkModule;
import telneBex.newUpdate.NewUpdateModule;

public class AppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The test host casts these by index, so index 0 must stay ApkModule and index 1
        // NewUpdateModule.
        return Arrays.asList(new ApkModule(reactContext), new NewUpdateModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList();
    }
}
