/*
 * Handles two kinds of start: a request with apkPath, which streams that file into a new
 * full-install session and commits it, and the installer's reply carrying a confirmation Intent.
 * Each start stops itself by its own startId.
 */
package service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

// 把 apkPath 交给系统安装器; 安装器要用户确认时发回这里
public class InstallAPPService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The reply is checked first; it arrives here through the PendingIntent built below.
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        try {
            if (confirm != null) {
                // NEW_TASK is needed to start an activity from a Service context.
                startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (intent.hasExtra("apkPath")) {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.Session session = installer.openSession(installer.createSession(
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)));
                try (OutputStream out = session.openWrite("base.apk", 0, -1)) {
                    Files.copy(Paths.get(intent.getStringExtra("apkPath")), out);
                }
                // The PendingIntent targets this same class, so the installer's reply returns to
                // onStartCommand; it is mutable so the installer can add its extras.
                session.commit(PendingIntent.getService(this, 0, new Intent(this, getClass()), PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            // Failures are only printed; the service still stops below.
            e.printStackTrace();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
