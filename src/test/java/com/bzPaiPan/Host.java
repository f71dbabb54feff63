/*
 * Runs the native modules under Robolectric without JavaScript. A real MainActivity is set up, and
 * the package's modules are built on a bridge context whose event emitter records each event as
 * "name data" in events. call turns a promise-taking method into a string showing how it settled.
 */
package com.bzPaiPan;

import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telneBex.apkUtil.ApkModule;
import telneBex.newUpdate.NewUpdateModule;

@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * A Vector, because download threads append while the test thread reads.
     */
    final List<String> events = new Vector<>();
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final List<NativeModule> modules = new AppPackage().createNativeModules(new ReactApplicationContext(activity) {
        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            return type.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> events.add(name + " " + data));
        }
    });
    /**
     * Indexes follow the order createNativeModules returns.
     */
    final ApkModule apk = (ApkModule) modules.get(0);
    final NewUpdateModule update = (NewUpdateModule) modules.get(1);

    static String call(Consumer<Promise> method) {
        String[] settled = {null};
        // Every Promise method lands here as its name plus its first argument, e.g. "resolve
        // true"; a later call overwrites an earlier one.
        method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class[] {Promise.class},
                (proxy, m, args) -> settled[0] = m.getName() + " " + args[0]));
        // Still null if the method has not settled by the time it returns.
        return settled[0];
    }
}
