/*
 * Runs AudioCacheService from its intents and follows the services it starts: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Each test sends an action with send(). runStarted() then
 * takes the start intent the code queued and gives it to a new or already running service
 * controller. await() drains the main looper until the expected broadcast shows up in the list the
 * registered receiver fills. A loopback HttpServer supplies an mp3 answer, an html answer and a
 * slow answer held open by a latch. java.io.tmpdir points at the app's cache folder for the length
 * of each test.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The cache service started by its intents, with the services it starts run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action, extra and broadcast name used below. For example,
     * action("DOWNLOAD", "FROM_URI", u) builds the action P + "AudioCache.action.DOWNLOAD" with
     * the extra P + "extra.FROM_URI".
     */
    private static final String P = "com.meldetec.suarakatakmp3.";
    /**
     * 3000 bytes, all set to 7 in setUp. Downloaded files are compared against this array byte for
     * byte.
     */
    private static final byte[] BODY = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver has caught, in arrival order. Only the switch loop clears it,
     * so await can match a broadcast sent earlier in the same test.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Holds back the second half of the slow answer. tearDown counts it down so that a handler
     * still waiting can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String tmpdir;
    /**
     * Raised before each startCommand, so no two commands in a test share an id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 7);
        tmpdir = System.getProperty("java.io.tmpdir");
        // Downloaded files must land under the app's cache folder. The old value is restored in
        // tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath()); // as Android sets it for an app
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only these three paths are served. /b.mp3 in the save test is never fetched; it only
        // gets a status.
        server.createContext("/a.mp3", ex -> answer(ex, "audio/mpeg", false));
        server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
        server.start();
        IntentFilter filter = new IntentFilter();
        // Covers the eight broadcast names the tests wait for, each under the AudioCache.broadcast
        // prefix.
        for (String b : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED ERROR STATUS_CHANGE SAVED LOADED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * A normal answer sends a Content-Length of 3000 and the whole body. A slow answer passes
     * length 0, which makes the response chunked, sends 3000 bytes, then waits up to five seconds
     * for release and sends 3000 more only if the latch opened. Exceptions are swallowed because a
     * cancelled client closes the connection mid-write.
     */
    private void answer(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, slow ? 0 : BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BODY);
            out.flush();
            if (slow && release.await(5, TimeUnit.SECONDS))
                out.write(BODY);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /**
     * Hands the intent straight to the cache service, the way a startService call from outside
     * would reach it.
     */
    private void send(ServiceController<AudioCacheService> cache, Intent intent) {
        cache.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the intent the code last passed to startService to its service, a new one or the running one. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> cls, ServiceController<T> running) {
        // Takes the oldest queued start intent off the queue, so every call consumes exactly one,
        // and checks that it names the expected service.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // When a controller is passed, the same service instance gets the intent, as Android does
        // for a service that is still running; otherwise a new one is built and created first.
        return (running != null ? running.withIntent(next) : Robolectric.buildService(cls, next).create()).startCommand(0, ++startId);
    }

    /** Polls the main looper until the cache service has sent this broadcast (with this STATUS, if given). */
    private Intent await(String broadcast, String status) throws InterruptedException {
        // The deadline is five seconds of wall time, polled every 10 ms. The whole list is scanned
        // on each pass, so the first matching broadcast in arrival order is returned.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : got)
                if (i.getAction().equals(P + "AudioCache.broadcast." + broadcast)
                        && (status == null || status.equals(i.getStringExtra(P + "extra.STATUS"))))
                    return i;
        }
        throw new AssertionError("no " + broadcast + " " + status);
    }

    private Intent download(ServiceController<AudioCacheService> cache, String uri) throws InterruptedException {
        // AUTOPLAY is set to true only so the first test can check that the DOWNLOADED broadcast
        // carries it back.
        send(cache, action("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
        runStarted(FileDownloader.class, null);
        return await("DOWNLOADED", null);
    }

    @Test
    public void downloadsIntoTheCacheFolder() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String uri = url("/a.mp3");
        Intent done = download(cache, uri);

        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(file.getPath().startsWith(app.getCacheDir().getAbsolutePath()));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The service's own record must agree with the broadcast: marked downloaded and in
        // DOWNLOADED status.
        CacheItem item = cache.get().getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // Both status changes are still in got from the download. Their order is not checked.
        await("STATUS_CHANGE", "QUEUED");
        await("STATUS_CHANGE", "DOWNLOADING");
        // The downloader's, saver's and loader's answers are taken only from holders of the app's own permission.
        int own = 0;
        // Counts receivers whose class is nested in AudioCacheService. All three must require the
        // app's BROADCAST permission.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.broadcastReceiver.getClass().getName().startsWith(AudioCacheService.class.getName() + "$")) {
                assertEquals(P + "permission.BROADCAST", receiver.broadcastPermission);
                own++;
            }
        assertEquals(3, own);
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String uri = url("/a.mp3");
        File file = new File(download(cache, uri).getStringExtra(P + "extra.TO_PATH"));

        // A second request for a uri already in the cache answers with ALREADY_IN_CACHE and the
        // same path, and starts no downloader.
        send(cache, action("DOWNLOAD", "FROM_URI", uri));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE", null).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // Deleting removes the file and resets the item to READY, while the item itself stays
        // known to the service.
        send(cache, action("DELETE", "FROM_URI", uri));
        assertEquals(uri, await("DELETED", null).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.get().getItem(uri).downloaded);
        assertEquals(CacheItem.Status.READY, cache.get().getStatus(uri));
    }

    @Test
    public void htmlAnswerIsAnErrorAndCancelStopsTheDownload() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String page = url("/page");
        // The /page answer has an html content type, which the download turns into an ERROR
        // broadcast naming that type and the uri.
        send(cache, action("DOWNLOAD", "FROM_URI", page));
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class, null);
        Intent error = await("ERROR", null);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, cache.get().getStatus(page));
        assertFalse(new File(cache.get().getFilePath(page)).exists());

        String slow = url("/slow.mp3");
        send(cache, action("DOWNLOAD", "FROM_URI", slow));
        // The downloader from the first half is still running, so this start goes to the same
        // instance.
        runStarted(FileDownloader.class, downloader);
        await("DOWNLOADING", null);
        // The cancel call goes through the binder's service reference, as a bound client would
        // make it, not through an intent.
        ServiceBinder<?> binder = (ServiceBinder<?>) cache.get().onBind(new Intent(app, AudioCacheService.class));
        ((AudioCacheService) binder.serviceReference.get()).cancelDownload(slow);
        // Cancelling queues one more start for the downloader, which is delivered to the running
        // instance.
        runStarted(FileDownloader.class, downloader);
        // Lets the slow handler send its second half or fail on the closed connection, so the
        // server thread ends either way.
        release.countDown();
        await("STATUS_CHANGE", "CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, cache.get().getStatus(slow));
        assertFalse(new File(cache.get().getFilePath(slow)).exists());
        // Neither the finished path nor its .part file may remain after a cancel.
        assertFalse(new File(cache.get().getFilePath(slow) + ".part").exists());
    }

    @Test
    public void savedCacheLoadsBackAndSwitchCacheSavesFirst() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        download(first, a);
        // b is never downloaded; this checks that a queued item's status and progress of 42 are
        // saved as well.
        first.get().setProgressAndStatus(b, 42, CacheItem.Status.QUEUED);
        send(first, action("SAVE_CACHE", "FILENAME", "t.dat"));
        runStarted(AudioCacheSaver.class, null);
        await("SAVED", null);

        // A second, fresh service instance, so everything it knows must come from the loaded file.
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        send(second, action("LOAD_CACHE", "FILENAME", "t.dat"));
        runStarted(AudioCacheLoader.class, null);
        await("LOADED", null);
        AudioCacheService cache = second.get();
        assertTrue(cache.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(a));
        assertEquals(first.get().getFilePath(a), cache.getFilePath(a));
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(b));
        assertEquals(42, cache.getItem(b).progress);

        // switching saves the loaded cache (with this change) before loading the other, a new empty one
        cache.setStatus(b, CacheItem.Status.PAUSED);
        // First pass: the switch saves t.dat with b PAUSED, then loads the new u.dat, which has no
        // b. Second pass: the switch saves u.dat and loads t.dat back, where b is present and
        // still PAUSED. Clearing got keeps await from matching the previous pass's SAVED and
        // LOADED.
        for (String name : new String[] {"u.dat", "t.dat"}) {
            got.clear();
            cache.switchCache(name);
            runStarted(AudioCacheSaver.class, null);
            await("SAVED", null);
            runStarted(AudioCacheLoader.class, null);
            assertEquals(name, await("LOADED", null).getStringExtra(P + "extra.FILENAME"));
            assertEquals(name.equals("t.dat"), cache.containsItem(b));
        }
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(b));
    }
}
