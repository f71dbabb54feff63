/*
 * Bridges an app-update flow to React Native JavaScript: it reports the app version, starts and
 * cancels downloads, reads download progress from disk, looks up and deletes files in the app
 * cache directory, starts an install service and decrypts strings. Downloads are tracked in a
 * per-instance map from file name to NewDownloadManager, so download creates or reuses an entry
 * and cancel closes and drops it. Every cache-directory lookup goes through fileInDir, which
 * rejects names that resolve outside that directory. download has no promise and reports its JSON
 * errors through a NewDownloadListen bound to the React context.
 */
package telneBex.newUpdate;

import android.content.Intent;
import android.util.Log;

import com.bzPaiPan.MainActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import newDownload.NewDownloadListen;
import newDownload.NewDownloadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.InstallAPPService;

import util.EncryptUtil;
import util.Util;

public class NewUpdateModule extends ReactContextBaseJavaModule {
    /**
     * Keyed by the fileName given to download and cancel; at most one manager exists per name at a
     * time.
     */
    private Map<String, NewDownloadManager> mDownloadManager;
    private ReactContext reactContext;
    private static String TAG = "NewUpdateApk";

    public NewUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mDownloadManager = new HashMap<>();
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "NewUpdateModule";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }


    /**
     * 获取版本
     */
    @ReactMethod
    public void getVersion(final Promise pro) {
        // The result is resolved as a JSON string, not a map, so JavaScript must parse it.
        JSONObject json = new JSONObject();
        try {
            json.put("versionCode", Util.getVersionCode(MainActivity.getMainActivity()));
            json.put("versionName", Util.getVersionName(MainActivity.getMainActivity()));
            pro.resolve(json.toString());
        } catch (Exception e) {
            pro.reject("error", e.getMessage());
        }
    }

    /**
     * 开始下载
     */
    @ReactMethod
    public void download(String urls, final String fileName, String md5code) {
        NewDownloadListen downloadListen = new NewDownloadListen(reactContext);
        try {
            // urls is expected as a JSON object whose "urls" key holds an array; without that key
            // the call only logs.
            JSONObject json = new JSONObject(urls);
            if (json.has("urls")) {
                JSONArray arr = (JSONArray) json.get("urls");
                // An existing manager is reused as is, so a repeated call for the same fileName
                // ignores the new urls and only restarts with the new md5code.
                if (mDownloadManager.get(fileName) == null) {
                    mDownloadManager.put(fileName, new NewDownloadManager(MainActivity.getMainActivity(), arr, fileName, downloadListen));
                }
                mDownloadManager.get(fileName).startDownload(md5code);
            } else {
                Log.e(TAG, "this is no urls");
            }
        } catch (JSONException e) {
            // Malformed JSON is passed to the listener so the JavaScript side hears of the
            // failure, since this method has no promise.
            downloadListen.error(e, fileName);
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 检查文件是否已经下载
     */
    @ReactMethod
    public void alreadyDownload(String apkName, String urls, final Promise pro) {
        try {
            File dir = Util.getCacheDirectory(MainActivity.getMainActivity());
            // Progress is read from the name plus ".file", e.g. "app" is looked up as "app.file"
            // in the cache directory.
            File file = fileInDir(dir, apkName + ".file");
            JSONObject json = new JSONObject(urls);
            // Renaming the file to its own path is an extra condition that must succeed before
            // progress is reported; otherwise the promise resolves null.
            if (file.exists() && file.renameTo(file)) {
                JSONArray arr = (JSONArray) json.get("urls");
                JSONObject resData = new JSONObject();
                long mCurr = file.length();
                // total comes from the same urls array, so the caller can compare mCurr against it
                // to see how far the download got.
                long total = NewDownloadManager.getTotalLenght(arr, apkName);
                resData.put("mCurr", mCurr);
                resData.put("total", total);
                pro.resolve(resData.toString());
            } else {
                pro.resolve(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            pro.reject("error", e.getMessage());
        }
    }

    /**
     * 检查
     */
    @ReactMethod
    public void findFilePath(String fileName, final Promise pro) {
        try {
            File dir = Util.getCacheDirectory(MainActivity.getMainActivity());
            File file = fileInDir(dir, fileName);
            if (!file.exists()) {
                pro.resolve(null);
                file.delete();
            } else {
                pro.resolve(file.getPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            pro.reject("error", e.getMessage());
        }
    }
    /**
     * 停止下载
     */
    @ReactMethod
    public void cancel(String fileName, final Promise pro) {
        try {
            if (mDownloadManager.get(fileName) != null) {
                // Closing before removing stops the running download, and removal means the next
                // download for this name builds a fresh manager; an unknown name still resolves
                // null.
                mDownloadManager.get(fileName).close();
                mDownloadManager.remove(fileName);
            }
            pro.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            pro.reject("error", e.getMessage());
        }
    }

    /**
     * 安装
     */
    @ReactMethod
    public void installAPP(String apkPath, final Promise pro) {
        try {
            // The apk path travels to InstallAPPService as the "apkPath" extra, and the promise
            // resolves once the service is started, not when installation finishes.
            Intent intent = new Intent(MainActivity.getMainActivity().getApplicationContext(), InstallAPPService.class);
            intent.putExtra("apkPath", apkPath);
            MainActivity.getMainActivity().startService(intent);
            pro.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            pro.reject("error", e.getMessage());
        }
    }

    /**
     *
     * 解密
     *
     */
    @ReactMethod
    public void AESDecrypt(String data,String key, final Promise pro) {
        try {
            pro.resolve(EncryptUtil.AESDecrypt(data, key));
        } catch (Exception e) {
            // e.toString() includes the exception class name as well as its message.
            pro.reject("error", e.toString());
        }
    }

    /**
     *
     * 删除文件
     *
     */
    @ReactMethod
    public void removeFile(String fileName,final Promise pro) {
        try {
            File dir = Util.getCacheDirectory(MainActivity.getMainActivity());
            File file = fileInDir(dir, fileName);
            if (file.exists()) {
                file.delete();
                pro.resolve(null);
            } else {
                pro.resolve(file.getPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            pro.reject("error", e.getMessage());
        }
    }

    /**
     * Resolves name inside dir and throws IOException when the canonical result leaves it, e.g.
     * dir /cache with name "../x" resolves to /x and is refused.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // A null dir makes the check run against the canonical current working directory.
        String base = dir == null ? new File("").getCanonicalPath() : dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as /cache2/x from passing as inside /cache.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }
}
