/*
 * Forwards download events to JavaScript through the device event emitter, each payload a JSON
 * object string built by hand with fileName first.
 */
package newDownload;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;

public class NewDownloadListen {
    private ReactContext reactContext;

    public NewDownloadListen(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void error(Exception e, String fileName) {
        // The message is the exception's toString, so it carries the class name, e.g.
        // "java.io.IOException: md5 mismatch".
        send("downloadError", fileName, ",\"message\":" + JSONObject.quote(e.toString()));
    }

    // fields: 以逗号开头的其余键值
    void send(String event, String fileName, String fields) {
        // quote escapes fileName, but fields is pasted in raw, so callers must pass a valid JSON
        // fragment: fields ",\"path\":\"/x\"" for file a gives {"fileName":"a","path":"/x"}.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, "{\"fileName\":" + JSONObject.quote(fileName) + fields + "}");
    }
}
