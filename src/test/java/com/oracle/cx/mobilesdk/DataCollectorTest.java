/*
 * Tests the analytics collector end to end against a local stub HTTP server under Robolectric.
 * Each test triggers collector events or drives an ORAVideoView, then polls the server until
 * events with the expected dcsuri paths arrive, and checks their parameters. setUp gives the
 * collector the application and writes an endpoint configuration aimed at the server before
 * getInstance is called; tearDown stops the server. The helpers events and awaitUris both select
 * server events by their dcsuri field.
 */
package com.oracle.cx.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.oracle.cx.mobilesdk.persistent.ORACoreDataContainer;
import com.ralnotor.troposphere.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {
    /**
     * A fresh server for each test, so events from one test never show up in another's assertions.
     */
    private StubServer server;
    private ORADataCollector collector;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        Application app = RuntimeEnvironment.getApplication();
        ORADataCollector.setApplication(app);
        // The configuration is a JSON array with one endpoint: the server's /collector path, an
        // account id, and a retry count of 1.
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
        // TestSupport.await re-runs this check until it holds, so events that arrive late still
        // count.
        TestSupport.await(() -> {
            List<String> uris = new ArrayList<>();
            for (JSONObject event : server.events()) {
                uris.add(event.getString("dcsuri"));
            }
            // containsAll ignores order, duplicates and extra paths: awaitUris("/search",
            // "/course") passes once both have arrived, whatever else was sent.
            return uris.containsAll(List.of(expected));
        });
    }

    @Test
    public void triggeredEventsAndUserParametersReachTheEndpoint() {
        // The result count 3 arrives as the string "3" in wt.oss_r, and the extra map entry
        // arrives as a top-level "section" field.
        collector.triggerSearch("heart failure", 3, Map.of("section", "cme"));
        collector.triggerScreenView("CourseActivity", "/course", null);
        assertTrue(collector.setUserParameter("tier", "gold"));
        awaitUris("/search", "/course", "/userParams");
        JSONObject search = events("/search").get(0);
        assertEquals("heart failure", search.getString("wt.oss"));
        assertEquals("3", search.getString("wt.oss_r"));
        assertEquals("cme", search.getString("section"));
        // Scans every event because the test does not fix which event carries the user parameter.
        assertTrue(server.events().stream().anyMatch(e -> "gold".equals(e.getString("user.tier"))));
    }

    @Test
    public void settingsAndSessionParametersAreKept() {
        collector.setSetting("ora_dc_mask_ip_enabled", "true");
        assertEquals("true", collector.getSettingValue("ora_dc_mask_ip_enabled"));
        collector.triggerSearch("asthma", 0, null);
        // Waits for the search event before the stricter check below, so the assertion does not
        // race the upload.
        TestSupport.await(() -> server.events().stream().anyMatch(e -> "asthma".equals(e.getString("wt.oss"))));
        // With IP masking enabled, the search event must carry dcsipa "1".
        assertTrue(server.events().stream().anyMatch(e -> "asthma".equals(e.getString("wt.oss")) && "1".equals(e.getString("dcsipa"))));
        collector.setSetting("ora_dc_mask_ip_enabled", "false");
        String url = collector.appendSessionParamsToUrl("https://example.org/page?a=1");
        assertTrue(url, url.startsWith("https://example.org/page?a=1&"));
        // A second call must give the same string, so the appended session parameters stay stable
        // between calls.
        assertEquals(url, collector.appendSessionParamsToUrl("https://example.org/page?a=1"));
    }

    @Test
    public void aVideoViewReportsLoadPlayPauseAndCompletion() {
        ORAVideoView video = new ORAVideoView(RuntimeEnvironment.getApplication());
        MediaPlayer player = new MediaPlayer();
        prepare(video, "/media/intro.mp4", player);
        video.start();
        video.pause();
        // Completion is fired through the listener the view registered on its shadow, not by real
        // playback.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        awaitUris("/video/load_meta", "/video/play", "/video/pause", "/video/completion");
        // Exactly one load and one load_meta event: preparing once must not report loading twice.
        assertEquals(1, events("/video/load").size());
        assertEquals(1, events("/video/load_meta").size());
    }

    /**
     * Keeps the server's arrival order, so get(0) is the earliest matching event.
     */
    private List<JSONObject> events(String uri) {
        return server.events().stream().filter(e -> uri.equals(e.getString("dcsuri"))).collect(Collectors.toList());
    }

    /** The view, with a 60 s clip at that server path, prepared by the player. */
    private void prepare(ORAVideoView video, String path, MediaPlayer player) {
        video.setVideoURI(Uri.parse(server.base() + path));
        // A 60000 ms duration, which the quartile tests use to turn seek positions into
        // percentages.
        shadowOf(video).setDuration(60000);
        // Firing onPrepared with the given player lets a test pass in a player that captures
        // listeners.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
    }

    @Test
    public void aVideoStartedLateReportsItsQuartileAndNamesAWebClipByItsPath() {
        String path = "/media/12345?t=1";
        ShadowMediaMetadataRetriever.addFrame(server.base() + path, 1, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        ORAVideoView video = new ORAVideoView(RuntimeEnvironment.getApplication());
        prepare(video, path, new MediaPlayer());
        // Idles the main looper for a second so work queued by preparation runs before playback
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        video.start();
        // 15000 of 60000 ms is 25%, the first quartile mark.
        video.seekTo(15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitUris("/video/quartile");
        JSONObject quartile = events("/video/quartile").get(0);
        // The clip id is the last path segment without its query: "/media/12345?t=1" gives
        // "12345".
        assertEquals("12345", quartile.getString("wt.clip_id"));
        assertEquals("unknown", quartile.getString("wt.clip_ct"));
        assertEquals("180x320", quartile.getString("wt.clip_res"));
    }

    @Test
    public void aSeekRestoresOnlyTheMarksOfEnabledTrackers() {
        collector.setSetting("ora_dc_video_quartile_auto_enabled", "false");
        try {
            ORAVideoView video = new ORAVideoView(RuntimeEnvironment.getApplication());
            // A one-element array, because the anonymous player below can only write to an
            // effectively final variable.
            MediaPlayer.OnSeekCompleteListener[] seek = new MediaPlayer.OnSeekCompleteListener[1];
            prepare(video, "/media/intro.mp4", new MediaPlayer() {
                @Override
                public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
                    seek[0] = listener;
                }
            });
            video.start();
            video.seekTo(15000);
            seek[0].onSeekComplete(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            video.pause();
            awaitUris("/video/seek", "/video/pause");
            // The seek reaches 25%, yet no quartile event appears because quartile tracking is
            // disabled.
            assertTrue(events("/video/quartile").isEmpty());
        } finally {
            // Restored in finally so the disabled setting does not carry into later tests, even
            // when an assertion fails.
            collector.setSetting("ora_dc_video_quartile_auto_enabled", "true");
        }
    }

    @Test
    public void volumeChangesAreReportedOnlyOnceAVideoIsSet() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ORAVideoView video = new ORAVideoView(RuntimeEnvironment.getApplication());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Notifying the settings URI and idling the main looper delivers the volume change to
        // registered observers.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        prepare(video, "/media/intro.mp4", new MediaPlayer());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        awaitUris("/video/volume_change");
        // The first volume event carries 5, so the earlier change to 3, made before a video was
        // set, was not reported.
        assertEquals("5", events("/video/volume_change").get(0).getString("wt.clip_vol"));
    }
}
