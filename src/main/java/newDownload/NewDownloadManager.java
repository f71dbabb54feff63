/*
 * Downloads one file from a list of mirror URLs on a background thread, resuming into a ".file"
 * part in the cache directory and reporting through NewDownloadListen. run tries URLs in turn via
 * transfer until one finishes, then checks the whole part's MD5. On a match the part is renamed to
 * fileName; otherwise an error event goes out unless close was called. The closed flag is shared
 * by the caller's thread and the download thread, and stops both loops.
 */
package newDownload;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Util;

public class NewDownloadManager {
    private File part;
    private JSONArray urls;
    private String fileName;
    private NewDownloadListen listen;
    /**
     * volatile so a close from another thread is seen by the download loops.
     */
    private volatile boolean closed;

    public NewDownloadManager(Activity activity, JSONArray urls, String fileName, NewDownloadListen listen) {
        this.part = new File(Util.getCacheDirectory(activity), fileName + ".file");
        this.urls = urls;
        this.fileName = fileName;
        this.listen = listen;
    }

    /**
     * Returns the Content-Length of the first URL that opens, requesting from byte 0; URLs
     * throwing IOException are skipped, and -1 comes back when a server sends no length.
     */
    public static long getTotalLenght(JSONArray arr, String apkName) throws Exception {
        // 都不回答时 getString 越界抛出
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection conn = open(arr.getString(i), 0);
                long total = conn.getContentLengthLong();
                conn.disconnect();
                return total;
            } catch (IOException e) {
            }
        }
    }

    public void startDownload(String md5code) {
        new Thread(() -> run(md5code)).start();
    }

    public void close() {
        closed = true;
    }

    private static HttpURLConnection open(String url, long from) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Range", "bytes=" + from + "-");
        // Reading the stream forces the request out, so connection failures and statuses such as
        // 404 surface here as IOException.
        conn.getInputStream();
        return conn;
    }

    private void run(String md5code) {
        // Survives only when urls is empty or closed is set before the first try.
        Exception error = new IOException("no urls");
        for (int i = 0; i < urls.length() && !closed; i++) {
            try {
                transfer(urls.getString(i));
                error = null;
                byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(part.toPath()));
                // %032x zero-pads the digest to 32 hex digits, and the match ignores case, so
                // upper- and lower-case codes both pass.
                if (!String.format("%032x", new BigInteger(1, md5)).equalsIgnoreCase(md5code)) {
                    // Deleting the part makes the next download start from byte 0 instead of
                    // resuming bad data.
                    part.delete();
                    error = new IOException("md5 mismatch");
                }
                // A finished transfer ends the loop either way; an MD5 mismatch does not move on
                // to another URL.
                break;
            } catch (Exception e) {
                error = e;
            }
        }
        File file = new File(part.getParent(), fileName);
        if (error == null) {
            part.renameTo(file);
            listen.send("downloadComplete", fileName, ",\"path\":" + JSONObject.quote(file.getPath()));
        } else if (!closed) {
            listen.error(error, fileName);
        }
    }

    private void transfer(String url) throws IOException {
        long mCurr = part.length();
        HttpURLConnection conn = open(url, mCurr);
        // A server ignoring Range answers 200 with the whole body, so the part is then overwritten
        // instead of appended.
        if (conn.getResponseCode() != 206) {
            mCurr = 0;
        }
        // A 206 length covers only the rest, so the offset is added back: 150000 stored plus
        // 150000 remaining gives total 300000.
        long total = mCurr + conn.getContentLengthLong();
        byte[] buffer = new byte[8192];
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part, mCurr > 0)) {
            // closed is checked after each read, so cancelling stops within one buffer; progress
            // carries the running count.
            for (int n; (n = in.read(buffer)) != -1 && !closed; ) {
                out.write(buffer, 0, n);
                listen.send("downloadProgress", fileName, ",\"mCurr\":" + (mCurr += n) + ",\"total\":" + total);
            }
        }
        if (closed) {
            // Throwing makes run keep an error and skip the MD5 check and rename.
            throw new IOException("closed");
        }
    }
}
