/*
 * Serves fixed bodies from a local HttpServer and fetches them with FetchConfig, whose callback
 * records either the Config or a failure. fetch() polls the main looper until one arrives or 10
 * seconds pass. One test applies a good config and reads each served field back from the default
 * preferences. The other expects malformed JSON, an empty body and a 404 all to report failure
 * with no config.
 */
package com.custom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.custom.model.Config;
import com.dormevex.common.Item;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FetchConfigTest {
    private HttpServer mServer;
    private Config mConfig;
    private boolean mFailed;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port on loopback; fetch() reads the chosen one back from the
        // server.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/ok.json", "{\"mediation\":false,\"admobInterstitial\":\"adm-1\",\"removed\":true,"
                + "\"app_to_promote\":\"com.example.other\",\"version_online\":7,\"defaultGames\":false,"
                + "\"remoteGames\":[{\"name\":\"Demo\",\"path\":\"http://127.0.0.1/demo.gba\"}]}");
        serve("/bad.json", "{\"mediation\":");
        // The empty body exercises the no-content case, which serve() sends as a response with no
        // body.
        serve("/empty.json", "");
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private void serve(String path, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        mServer.createContext(path, exchange -> {
            // With HttpServer a length of -1 means no body, while 0 would mean chunked, so an
            // empty body is sent as no body at all.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private void fetch(String path) throws InterruptedException {
        // Cleared so that an earlier path's result, in the looping test, cannot end this wait
        // early.
        mConfig = null;
        mFailed = false;
        FetchConfig.FetchConfigAction action = new FetchConfig.FetchConfigAction() {
            public void onSuccess(Config config) {
                mConfig = config;
            }

            public void onFailed() {
                mFailed = true;
            }
        };
        new FetchConfig("http://127.0.0.1:" + mServer.getAddress().getPort() + path, action).requestData(action);
        long end = System.currentTimeMillis() + 10000;
        // Waits for either callback; idle() delivers whatever FetchConfig posted to the main
        // thread.
        while (mConfig == null && !mFailed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void servedValuesReachPreferences() throws Exception {
        fetch("/ok.json");
        // applyConfig writes into the preferences passed in; each assertion then reads one served
        // field back.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        mConfig.applyConfig(RuntimeEnvironment.getApplication(), p);

        assertFalse(p.getBoolean("mediation", true));
        assertEquals("adm-1", p.getString("admobInterstitial", null));
        assertTrue(p.getBoolean("removed", false));
        assertEquals("com.example.other", p.getString("app_to_promote", null));
        assertEquals(7, p.getInt("version_online", 0));
        assertFalse(p.getBoolean("defaultGames", true));
        // applovinInterstitial is not in the served JSON, so applying it must not create that key.
        assertFalse(p.contains("applovinInterstitial"));
        // remoteGames is stored as a JSON string and is parsed back into Item objects with Gson to
        // check the one served game.
        List<Item> games = new Gson().fromJson(p.getString("remoteGames", ""), new TypeToken<List<Item>>() {
        }.getType());
        assertEquals("Demo", games.get(0).getName());
        assertEquals("http://127.0.0.1/demo.gba", games.get(0).getPath());
    }

    @Test
    public void badJsonEmptyBodyAndHttpErrorFail() throws Exception {
        // /missing.json has no context, so the server answers 404; the path is the assertion
        // message to show which case failed.
        for (String path : new String[]{"/bad.json", "/empty.json", "/missing.json"}) {
            fetch(path);
            assertTrue(path, mFailed);
            assertNull(path, mConfig);
        }
    }
}
