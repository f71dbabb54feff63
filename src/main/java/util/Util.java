/*
 * Static helpers over the package manager and cache directory. isAppInstalled and openApk use
 * MainActivity's static instance, so they need that activity created first; the others take a
 * Context.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bzPaiPan.MainActivity;

import java.io.File;

public class Util {

    public static boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is the
            // false case; flags 0 ask for no extra details.
            MainActivity.getMainActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApk(String packageName) {
        MainActivity activity = MainActivity.getMainActivity();
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(packageName));
    }

    public static int getVersionCode(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getVersionName(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static File getCacheDirectory(Context context) {
        // Both the part file and the finished download live here.
        return context.getCacheDir();
    }
}
