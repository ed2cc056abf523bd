package com.oracle.cx.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;

import com.oracle.cx.mobilesdk.persistent.ORACoreDataContainer;
import com.ralnotor.troposphere.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {
    private StubServer server;
    private ORADataCollector collector;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        Application app = RuntimeEnvironment.getApplication();
        ORADataCollector.setApplication(app);
        new ORACoreDataContainer(app).putValue(ORABaseConfigSettings.END_POINT_CONFIG,
                "[{\"ora_dc_collection_url\":\"" + server.base() + "/collector\",\"ora_dc_account_guid\":\"app-1\",\"ora_dc_retry_count\":1}]");
        collector = ORADataCollector.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the collector has received events of each of the paths. */
    private void awaitUris(String... expected) {
        TestSupport.await(() -> {
            List<String> uris = new ArrayList<>();
            for (JSONObject event : server.events()) {
                uris.add(event.getString("dcsuri"));
            }
            return uris.containsAll(List.of(expected));
        });
    }

    @Test
    public void triggeredEventsAndUserParametersReachTheEndpoint() {
        collector.triggerSearch("heart failure", 3, Map.of("section", "cme"));
        collector.triggerScreenView("CourseActivity", "/course", null);
        assertTrue(collector.setUserParameter("tier", "gold"));
        awaitUris("/search", "/course", "/userParams");
        JSONObject search = server.events().stream().filter(e -> "/search".equals(e.getString("dcsuri"))).findFirst().get();
        assertEquals("heart failure", search.getString("wt.oss"));
        assertEquals("3", search.getString("wt.oss_r"));
        assertEquals("cme", search.getString("section"));
        assertTrue(server.events().stream().anyMatch(e -> "gold".equals(e.getString("user.tier"))));
    }

    @Test
    public void settingsAndSessionParametersAreKept() {
        collector.setSetting("ora_dc_mask_ip_enabled", "true");
        assertEquals("true", collector.getSettingValue("ora_dc_mask_ip_enabled"));
        collector.triggerSearch("asthma", 0, null);
        TestSupport.await(() -> server.events().stream().anyMatch(e -> "asthma".equals(e.getString("wt.oss"))));
        assertTrue(server.events().stream().anyMatch(e -> "asthma".equals(e.getString("wt.oss")) && "1".equals(e.getString("dcsipa"))));
        collector.setSetting("ora_dc_mask_ip_enabled", "false");
        String url = collector.appendSessionParamsToUrl("https://example.org/page?a=1");
        assertTrue(url, url.startsWith("https://example.org/page?a=1&"));
        assertEquals(url, collector.appendSessionParamsToUrl("https://example.org/page?a=1"));
    }

    @Test
    public void aVideoViewReportsLoadPlayPauseAndCompletion() {
        ORAVideoView video = new ORAVideoView(RuntimeEnvironment.getApplication());
        video.setVideoURI(Uri.parse(server.base() + "/media/intro.mp4"));
        shadowOf(video).setDuration(60000);
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        video.start();
        video.pause();
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        awaitUris("/video/load_meta", "/video/play", "/video/pause", "/video/completion");
    }
}
