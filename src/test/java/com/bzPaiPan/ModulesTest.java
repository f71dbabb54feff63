/*
 * Drives the modules end to end against a local HTTP server serving 300000 seeded random bytes.
 * Tests cover app queries, version, AES decryption, and an install through InstallAPPService.
 * Downloads are cut short, resumed from the partial file, checked by MD5 and removed. Download
 * results arrive as events, so tests poll them with await.
 */
package com.bzPaiPan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;

import service.InstallAPPService;

public class ModulesTest extends Host {
    byte[] data = new byte[300000];
    HttpServer server;

    public ModulesTest() throws Exception {
        new Random(1).nextBytes(data);
        // Port 0 lets the system pick a free port, which urls reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range"), path = ex.getRequestURI().getPath();
            // Stripping non-digits turns "bytes=150000-" into 150000; no header means 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Any nonzero start gets 206, as the resume logic expects; /404 fails the client by
            // its status.
            ex.sendResponseHeaders(path.equals("/404") ? 404 : from > 0 ? 206 : 200, data.length - from);
            // /held writes only the first 150000 bytes and leaves its exchange open, so the client
            // blocks waiting for the rest.
            ex.getResponseBody().write(data, from, (path.equals("/held") ? data.length / 2 : data.length) - from);
            ex.getResponseBody().flush();
            if (!path.equals("/held")) {
                ex.close();
            }
        });
        server.start();
    }

    String urls(String... paths) {
        String base = "\"http://127.0.0.1:" + server.getAddress().getPort();
        return "{\"urls\":[" + base + String.join("\"," + base, paths) + "\"]}";
    }

    void await(String event) throws Exception {
        // Polls every 20 ms for up to 500 tries, about 10 seconds, failing with the events seen so
        // far.
        for (int i = 0; !events.toString().contains(event); i++) {
            assertTrue(events.toString(), i < 500);
            Thread.sleep(20);
        }
    }

    @Test
    public void answersAboutApps() {
        assertEquals("resolve true", call(p -> apk.isAppInstalled("com.bzPaiPan", p)));
        assertEquals("resolve false", call(p -> apk.isAppInstalled("com.none", p)));
        apk.openApk("com.bzPaiPan");
        // Launching this app's own package should start MainActivity.
        assertEquals(activity.getComponentName(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals("resolve {\"versionCode\":1,\"versionName\":\"1.0\"}", call(update::getVersion));
        String text = "Iu0glJViPrt+SkibAsE3jg=="; // openssl enc -aes-128-ecb -base64
        assertEquals("resolve 排盘", call(p -> update.AESDecrypt(text, "0123456789abcdef", p)));
        // The same key with only its last letter's case changed must reject.
        assertEquals("reject error", call(p -> update.AESDecrypt(text, "0123456789abcdeF", p)));
    }

    @Test
    public void installsApk() {
        // pom.xml is only an existing file to copy; installAPP resolves null and leaves a service
        // start, which is then run by hand.
        assertEquals("resolve null", call(p -> update.installAPP("pom.xml", p)));
        Robolectric.buildService(InstallAPPService.class, shadowOf(activity).getNextStartedService()).startCommand(0, 1);
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void downloadsResumesAndRemoves() throws Exception {
        update.download(urls("/held"), "a", "B178315AB37418474F4C461BFF400BF9");
        // Waiting for exactly half means the held response is fully read and the transfer is stuck
        // on the rest.
        await("\"mCurr\":150000,");
        call(p -> update.cancel("a", p));
        // The part keeps its 150000 bytes while the full length comes from the new URL.
        assertEquals("resolve {\"mCurr\":150000,\"total\":300000}", call(p -> update.alreadyDownload("a", urls("/f"), p)));
        events.clear();
        // Lower-case MD5 this time, and /404 fails first, so the resume happens on /f.
        update.download(urls("/404", "/f"), "a", "b178315ab37418474f4c461bff400bf9");
        await("downloadComplete");
        // The first progress already counts from 150000, so the part was appended rather than
        // restarted.
        assertTrue(events.get(0).contains("\"mCurr\":15"));
        // substring(8) drops the "resolve " prefix.
        String path = call(p -> update.findFilePath("a", p)).substring(8);
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
        assertEquals("resolve null", call(p -> update.removeFile("a", p)));
        // A name reaching outside the directory must be refused.
        assertEquals("reject error", call(p -> update.removeFile("../x", p)));
    }

    @Test
    public void badUrlsOrMd5GiveErrors() throws Exception {
        // Unparseable urls JSON must still end in an error event.
        update.download("{", "b", "");
        await("downloadError {\"fileName\":\"b\"");
        // MD5 "0" never equals a 32-digit hex string, so the part is deleted and no file remains
        // to find.
        update.download(urls("/f"), "a", "0");
        await("downloadError {\"fileName\":\"a\"");
        assertEquals("resolve null", call(p -> update.findFilePath("a", p)));
    }
}
