/*
 * Drives the public collect API end to end against a local HTTP server on a free port and reads
 * each submitted form from CollectionServer.received. setUp clears both singletons and the log
 * switch, so every test starts from freshly built instances. The collect helper starts a
 * collection, then alternates sleeping and idling the main looper until the callback, which must
 * run on the main thread, has stored a result.
 */
package com.valrivex.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import app.collector.DataCollector;
import app.hash.DebugLog;

import com.sun.net.httpserver.HttpServer;
import com.valrivex.datacollector.utils.ResponseCallback;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class GDataCollectorTest {
    HttpServer server;
    GDataCollector gDataCollector;
    DataCollector collector;

    @Before
    public void setUp() throws Exception {
        // Resetting both instances makes getInstance build new ones, so settings from an earlier
        // test do not carry over.
        DataCollector.instance = null;
        GDataCollector.instance = null;
        DebugLog.enabled = false;
        gDataCollector = GDataCollector.getInstance();
        gDataCollector.setContext(RuntimeEnvironment.getApplication());
        collector = DataCollector.getInstance();
        // Port 0 lets the system choose a free port, read back below for the URL.
        server = CollectionServer.start(0);
        collector.setCollectionUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/m.html");
        // The queue is static, so forms left by earlier tests are dropped here.
        CollectionServer.received.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Collects, idles the main looper until the callback ran there, and returns what it got. */
    String collect(String sessionUID) throws InterruptedException {
        // A one-element array lets the anonymous callback store a result the helper can read.
        final String[] result = new String[1];
        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result[0] = "success " + data;
            }

            @Override
            public void onError(String message) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result[0] = "error " + message;
            }
        };
        if (sessionUID == null) {
            gDataCollector.collect(callback);
        } else {
            gDataCollector.collect(sessionUID, callback);
        }
        // Waits at most 1000 rounds of 10 ms, about ten seconds, and returns null if no callback
        // came; idling the main looper runs callbacks posted there.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return result[0];
    }

    Map<String, String> submission() throws InterruptedException {
        // Waits up to five seconds for the next form, returning null if none arrives.
        return CollectionServer.received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void configuringResetsTheDefaults() {
        gDataCollector.enableSandboxMode();
        gDataCollector.setLocationConfig(GDataCollector.LocationConfig.SKIP);
        collector.setDebugEnabled(true);
        // Building a new GDataCollector resets the shared collector to the defaults asserted
        // below, while the context from setUp stays.
        new GDataCollector();
        assertEquals(790000, collector.merchantId);
        assertEquals(2, collector.environment);
        assertEquals("https://ssl.kaptcha.com/m.html", collector.collectionUrl);
        assertEquals(DataCollector.LocationMode.COLLECT, collector.collectionMode);
        assertFalse(collector.debugEnabled);
        assertSame(RuntimeEnvironment.getApplication(), collector.context);
    }

    @Test
    public void sandboxModeSwitchesToTheTestEnvironment() {
        gDataCollector.enableSandboxMode();
        assertEquals(1, collector.environment);
        assertEquals("https://tst.kaptcha.com/m.html", collector.collectionUrl);
    }

    @Test
    public void collectSendsTheDeviceDataWithMerchantAndSession() throws Exception {
        assertEquals("success session-1", collect("session-1"));
        Map<String, String> form = submission();
        assertEquals("790000", form.get("m"));
        assertEquals("session-1", form.get("s"));
        // These values depend on the host, so only presence is checked, plus the WIDTHxHEIGHT form
        // of sa.
        for (String key : new String[] {"dt", "mm", "os", "mem", "lang", "sa", "tza", "tzf", "tzn", "sys_t"}) {
            assertTrue(key, form.containsKey(key));
        }
        assertTrue(form.get("sa").matches("\\d+x\\d+"));
    }

    @Test
    public void collectWithoutSessionMakesA32HexId() throws Exception {
        String result = collect(null);
        assertTrue(result, result.matches("success [0-9a-f]{32}"));
        // substring(8) drops the "success " prefix, so the generated id must equal the s field
        // sent.
        assertEquals(result.substring(8), submission().get("s"));
    }

    @Test
    public void locationIsCollectedOnlyWithCollect() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Coarse permission alone is enough for the location collector.
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = Shadows.shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(1000, 10.0, 20.0));
        // The network fix is later, 2000 against 1000, so its coordinates are expected.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(2000, 51.5, -0.12));
        gDataCollector.setLocationConfig(GDataCollector.LocationConfig.COLLECT);
        collect("with-location");
        assertEquals("51.5,-0.12", submission().get("loc"));

        gDataCollector.setLocationConfig(GDataCollector.LocationConfig.SKIP);
        collect("without-location");
        assertFalse(submission().containsKey("loc"));
    }

    Location location(long time, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void collectionErrorsReachTheCallback() throws Exception {
        assertEquals("error Invalid Session ID", collect(""));
        collector.setMerchantId(0);
        assertEquals("error Invalid Merchant ID", collect("s"));
        collector.setMerchantId(790000);
        collector.setEnvironment(5);
        assertEquals("error Invalid Environment", collect("s"));
        collector.setEnvironment(1);

        // The server only handles /m.html, so another path gets a non-2xx reply.
        collector.setCollectionUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/other");
        assertEquals("error Validation Failure", collect("s"));
        // Text without a scheme makes new URL throw, which is reported as a runtime failure.
        collector.setCollectionUrl("not a url");
        assertEquals("error Runtime Failure", collect("s"));
        // The socket accepts connections but never answers, so the 300 ms read timeout fires.
        try (ServerSocket silent = new ServerSocket(0)) {
            collector.timeoutMillis = 300;
            collector.setCollectionUrl("http://127.0.0.1:" + silent.getLocalPort() + "/m.html");
            assertEquals("error Timeout", collect("s"));
        }
        // Once stopped, the port refuses connections; the poll then confirms that none of these
        // failing runs delivered a form.
        server.stop(0);
        collector.setCollectionUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/m.html");
        assertEquals("error No network", collect("s"));
        assertNull(CollectionServer.received.poll());

        gDataCollector.setContext(null);
        assertEquals("error Context Not Set", collect("s"));
    }

    @Test
    public void logsReachLogcatOnlyWhenEnabled() {
        gDataCollector.enableSandboxMode();
        // While DebugLog is off, even a direct debugLog call reaches neither tag.
        collector.debugLog(null, "quiet");
        assertTrue(ShadowLog.getLogsForTag("GDataCollector").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("DataCollector").isEmpty());

        gDataCollector.enableLogs();
        collector.setDebugEnabled(true);
        assertEquals("==== LOGS ENABLED", ShadowLog.getLogsForTag("GDataCollector").get(0).msg);
        assertEquals("<Data Collector> Enabling debug to console.", ShadowLog.getLogsForTag("DataCollector").get(0).msg);
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("DataCollector").get(0).type);
    }

    @Test
    public void debugLogHandsTheMessageToTheCaller() {
        final StringBuilder got = new StringBuilder();
        // The assertion shows debugLog handing the message unchanged to this caller's
        // collectorDebugMessage(String) method.
        Object caller = new Object() {
            void collectorDebugMessage(String message) {
                got.append(message);
            }
        };
        collector.debugLog(caller, "hello");
        assertEquals("hello", got.toString());
    }
}
