/*
 * Extends the platform video view so that playback, seeking, volume changes, completion and errors
 * are each reported to the ORADataCollector singleton as video events. Setting a video records its
 * URI and probes its resolution and extension, which onMeasure then uses to fit the view to the
 * clip's aspect ratio. When the player is prepared, the load-meta and load events are sent and the
 * seek, quartile and beacon trackers are armed. After that, start and pause send play, resume or
 * pause events and start or stop a handler loop that reports each quartile or beacon mark as
 * playback reaches it. Every event is sent only when its boolean setting from the data collector
 * is true, and all of them share the URI, extension, resolution, view size and last-volume fields.
 */
package com.oracle.cx.mobilesdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.VideoView;

import com.oracle.cx.mobilesdk.utils.ORALogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class for tracking (and reporting through ORADataCollector) the following Video user actions:
 * <p>
 * [ Automatically ]
 * <p>
 * • Play
 * • Resume
 * • Pause
 * • Timed beacon / heart beat
 * • Quartiles
 * • Completion
 * • Load
 * • Seek
 * • Load Meta
 * • Volume Increase/Decrease
 * • Error
 */
public class ORAVideoView extends VideoView implements MediaController.MediaPlayerControl {
    private static final String TAG = "ORAVideoView";

    /**
     * Milliseconds per second, used to turn positions into seconds and to turn the beacon rate
     * from seconds into milliseconds.
     */
    private static final long MILLISECONDS = 1000L;
    /**
     * Milliseconds per minute, used for the minute-based duration and position fields.
     */
    private static final long MINS_IN_MILLISECONDS = 60000L;
    /**
     * Half-width of the window around the current position in which a mark counts as reached. It
     * equals the poll delay, so at normal speed a mark passed between two polls falls inside the
     * window of at least one of them.
     */
    private static final long DURATION_EXPECTED_DEVIATION = 400L;
    /**
     * Delay in milliseconds between two polls of the quartile and beacon loop.
     */
    private static final long EVENT_TRACKER_DELAY = 400L;

    /**
     * Takes two values; getVideoResolution and getPlayerResolution pass height first, then width.
     */
    private static final String RESOLUTION_FORMATTER = "%sx%s";
    private static final String TWO_DECIMALS_FORMATTER = "%.2f";
    /**
     * Renders a duration bin as "from-to" in whole seconds, for example "90-100".
     */
    private static final String DURATION_BASED_ON_BINS_FORMATTER = "%d-%d";
    /**
     * Used when no extension can be derived from the URI's last segment or from its MIME type.
     */
    private static final String VIDEO_EXTENSION_DEFAULT = "unknown";

    /**
     * Playback positions in milliseconds that are still to be reported as quartiles. The list is
     * rebuilt on prepare and after each seek, and each entry is removed once it has been reported.
     */
    private final List<Long> quartileArray = new ArrayList<>();
    /**
     * Beacon positions in milliseconds, filled and drained the same way as the quartile list.
     */
    private final List<Long> beaconArray = new ArrayList<>();

    /**
     * Created on prepare only when quartile or beacon tracking is enabled; while it is null, start
     * and pause do not touch the poll loop.
     */
    private Handler eventTrackerHandler;

    private final Context context;
    private final AudioManager audioManager;
    private final ORAVolumeContentObserver volumeContentObserver;
    private final ORADataCollector dataCollector;

    /**
     * Clip size in pixels, 0 until a probe succeeds; onMeasure uses it for the aspect ratio and
     * the events report it.
     */
    private int videoResolutionWidth;
    private int videoResolutionHeight;
    /**
     * Size last set by onMeasure, reported as the player resolution and compared with the screen
     * by getScreenMode.
     */
    private int videoViewWidth;
    private int videoViewHeight;
    private String extension;
    private Uri uri;

    /**
     * Last music-stream volume read. getVolume and the observer both update it, and the observer
     * sends an event only when the volume differs from it.
     */
    private int volumeOldValue;

    /**
     * Starts true and is cleared by the first completion; nothing in the class sets it back, so at
     * most one completion event is sent per view.
     */
    private boolean isCompleted = true;
    /**
     * The first start sends Play and every later start sends Resume; nothing in the class resets
     * it when a new video is set.
     */
    private boolean isStarted = false;

    /**
     * Delegates to the three-argument constructor with no attributes and no style.
     */
    public ORAVideoView(Context context) {
        this(context, null, 0);
    }

    public ORAVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Gets the audio service and the collector, then registers the volume observer with the
     * application's ContentResolver. The observer stays registered until the view is detached from
     * its window.
     */
    public ORAVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The observer's notifications run on the looper of the thread that builds the view.
        this.volumeContentObserver = new ORAVolumeContentObserver(new Handler(Looper.myLooper()));
        this.dataCollector = ORADataCollector.getInstance();
        // Observes all of Settings.System and its descendants, because volume levels are stored
        // there. onChange then filters out every change that leaves the music volume as it was.
        context.getApplicationContext()
                .getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, volumeContentObserver);
        // These calls go through the overridden setters below, which wrap the tracking listeners.
        initListeners();
    }

    /**
     * Four-argument form; it performs the same setup as the three-argument constructor.
     */
    public ORAVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.volumeContentObserver = new ORAVolumeContentObserver(new Handler(Looper.myLooper()));
        this.dataCollector = ORADataCollector.getInstance();
        context.getApplicationContext()
                .getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, volumeContentObserver);
        initListeners();
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        // Wraps even a null listener, so tracking runs whatever the caller passes; the caller's
        // listener is invoked from inside the wrapper.
        super.setOnPreparedListener(new OnORAPreparedListener(l));
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        // Like the prepared setter, this keeps the completion tracking in place and chains the
        // caller's listener behind it.
        super.setOnCompletionListener(new OnORACompletionListener(l));
    }

    @Override
    public void start() {
        super.start();
        // Every start reposts, because the loop stops itself once isPlaying() is false. A poll
        // still pending from onPrepared is removed first, so only one loop runs.
        if (eventTrackerHandler != null) {
            eventTrackerHandler.removeCallbacks(mRunnable);
            eventTrackerHandler.postDelayed(mRunnable, EVENT_TRACKER_DELAY);
        }
        // Runs after super.start, so the Play or Resume event reports the position at which
        // playback starts.
        videoResumeTracker();
    }

    @Override
    public void pause() {
        super.pause();
        if (eventTrackerHandler != null) {
            // Stops the poll loop; any mark passed while paused is checked again only after the
            // next start.
            eventTrackerHandler.removeCallbacks(mRunnable);
        }
        // Sent after pausing, with the current position and percentage taken at that moment.
        triggerVideoPauseEvent();
    }

    @Override
    public void setVideoURI(Uri uri) {
        // A null URI is ignored entirely: the player is not changed, and the previous URI and
        // probed info are kept.
        if (uri != null) {
            super.setVideoURI(uri);
            this.uri = uri;
            collectVideoInfo(uri);
        }
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        // Unlike the one-argument form, this passes the URI on without checking for null. The
        // headers go only to the player, not to the metadata probe.
        super.setVideoURI(uri, headers);
        this.uri = uri;
        collectVideoInfo(uri);
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        // A plain path is parsed as a URI and always takes the local probe. If that probe fails,
        // resolution and extension keep their earlier values.
        this.uri = Uri.parse(path);
        collectLocalVideoInfo();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fit the view to the video's aspect ratio
        int width = getDefaultSize(videoResolutionWidth, widthMeasureSpec);
        int height = getDefaultSize(videoResolutionHeight, heightMeasureSpec);

        // While the resolution is unknown (0), the default sizes are used unchanged.
        if (videoResolutionWidth > 0 && videoResolutionHeight > 0) {
            if (videoResolutionWidth * height > width * videoResolutionHeight) {
                height = width * videoResolutionHeight / videoResolutionWidth;
            } else if (videoResolutionWidth * height < width * videoResolutionHeight) {
                width = height * videoResolutionWidth / videoResolutionHeight;
            }
        }
        // Stored for the player-resolution and screen-mode fields of later events.
        videoViewWidth = width;
        videoViewHeight = height;

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Returns true whatever super.performClick returns.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the registration in the constructor.
        context.getApplicationContext()
                .getContentResolver()
                .unregisterContentObserver(volumeContentObserver);
        super.onDetachedFromWindow();
    }

    private void initListeners() {
        setOnPreparedListener(null);
        setOnCompletionListener(null);
        // setOnErrorListener is not overridden, so a later caller call to it replaces this
        // tracking listener instead of being chained behind it.
        setOnErrorListener(new OnORAErrorListener(null));
    }

    private void collectVideoInfo(Uri uri) {
        // Strings that URLUtil accepts as URLs take the remote branch. All others take the local
        // probe, which reads the uri field that the callers set just before this call.
        if (URLUtil.isValidUrl(uri.toString())) {
            collectRemoteLinkVideoInfo(uri);
        } else {
            collectLocalVideoInfo();
        }
    }

    private void collectRemoteLinkVideoInfo(Uri uri) {
        // The extension keeps its dot, so ".../clip.mp4?t=1" gives ".mp4", unlike the local path,
        // which gives "mp4". A last path segment without a dot gives "unknown". It is set before
        // validation, so it survives a URI that cannot be opened.
        String lastSegment = String.valueOf(uri.getLastPathSegment());
        extension = lastSegment.contains(".") ? lastSegment.substring(lastSegment.lastIndexOf('.')) : VIDEO_EXTENSION_DEFAULT;
        // When the URI cannot be opened, resolution keeps its earlier value (0 initially), and
        // onMeasure then falls back to the default size. Web URLs are opened by the retriever
        // itself, not by the ContentResolver.
        if (!URLUtil.isNetworkUrl(uri.toString()) && !isValidDataUri(uri)) {
            return;
        }
        // Web URLs are opened by the retriever itself, with an empty header map.
        MediaMetadataRetriever metaDataSource = new MediaMetadataRetriever();
        try {
            metaDataSource.setDataSource(uri.toString(), new HashMap<String, String>());
            // The resolution is taken from the size of a decoded frame rather than from metadata
            // keys.
            Bitmap frame = metaDataSource.getFrameAtTime();
            videoResolutionHeight = frame.getHeight();
            videoResolutionWidth = frame.getWidth();
        } catch (RuntimeException e) {
            ORALogger.e(TAG, "Exception in MediaMetadataRetriever", e);
        } finally {
            // Releases the retriever whether or not the probe succeeded.
            releaseQuietly(metaDataSource);
        }
    }

    /**
     * Opens the URI through the view's context. Resolution and extension change only when both
     * size keys are present, so a source without video size metadata leaves them as they were.
     */
    private void collectLocalVideoInfo() {
        if (!isValidDataUri(uri)) {
            return;
        }
        MediaMetadataRetriever metaDataSource = new MediaMetadataRetriever();
        try {
            metaDataSource.setDataSource(this.getContext(), uri);
            if (metaDataSource.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null && metaDataSource.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                videoResolutionHeight = Integer.parseInt(metaDataSource.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                videoResolutionWidth = Integer.parseInt(metaDataSource.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                ContentResolver contentResolver = context.getContentResolver();
                // The extension comes from the MIME type that the ContentResolver reports, without
                // a leading dot; for example, "video/mp4" gives "mp4".
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
                if (extension == null) {
                    extension = VIDEO_EXTENSION_DEFAULT;
                }
            }
        } catch (RuntimeException e) {
            ORALogger.e(TAG, "Exception in MediaMetadataRetriever", e);
        } finally {
            releaseQuietly(metaDataSource);
        }
    }

    /**
     * release() is declared to throw IOException; the failure is logged here instead of being
     * passed to the caller.
     */
    private static void releaseQuietly(MediaMetadataRetriever metaDataSource) {
        try {
            metaDataSource.release();
        } catch (IOException e) {
            ORALogger.e(TAG, "Exception in MediaMetadataRetriever", e);
        }
    }

    /**
     * Returns true only if the ContentResolver can open a read descriptor for the URI, and closes
     * that descriptor at once. A null URI or an IOException on open gives false.
     */
    private boolean isValidDataUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = resolver.openAssetFileDescriptor(uri, "r");
            descriptor.close();
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * @return the resource entry name of the video, or the last path segment when it is not a resource id
     */
    private String getVideoName() {
        String name = null;
        try {
            Field field = VideoView.class.getDeclaredField("mUri");
            field.setAccessible(true);
            String[] splitStr = uri.getPath().split("/");
            name = splitStr[splitStr.length - 1];
            // A numeric last segment is read as a resource id. For example, ".../raw/2131230720"
            // becomes the entry name after the last '/' of its resource name. A non-numeric
            // segment, or a number that is no resource id, is returned as it is.
            int resId = Integer.parseInt(name);
            name = getResources().getResourceName(resId);
            name = name.substring(name.lastIndexOf('/') + 1, name.length());
        } catch (NoSuchFieldException e) {
            ORALogger.e(TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (NumberFormatException e) {
            ORALogger.e(TAG, "NumberFormatException: " + e.getMessage());
        } catch (Resources.NotFoundException e) {
            ORALogger.e(TAG, "NotFoundException: " + e.getMessage());
        }
        return name;
    }

    private String getVideoResolution() {
        // Height comes first, so a clip 1920 wide and 1080 tall is reported as "1080x1920".
        return String.format(Locale.ENGLISH, RESOLUTION_FORMATTER, videoResolutionHeight, videoResolutionWidth);
    }

    private String getPlayerResolution() {
        // Also height first, from the size last measured in onMeasure.
        return String.format(Locale.ENGLISH, RESOLUTION_FORMATTER, videoViewHeight, videoViewWidth);
    }

    /**
     * Reading the volume also resets the observer's baseline. Every event built through
     * buildVideoMeta therefore resets it, and onPrepared calls this method for the baseline alone.
     */
    private String getVolume() {
        volumeOldValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return String.valueOf(volumeOldValue);
    }

    private String getClipDurationInSecs() {
        // For example, a duration of 95500 ms gives "95.50".
        return String.format(Locale.ENGLISH, TWO_DECIMALS_FORMATTER, getDuration() / (float) MILLISECONDS);
    }

    private String getClipDurationInMinutes() {
        // For example, 95500 ms / 60000 = 1.5917, which gives "1.59".
        return String.format(Locale.ENGLISH, TWO_DECIMALS_FORMATTER, getDuration() / (double) MINS_IN_MILLISECONDS);
    }

    private String getClipCurrentDurationInSecs() {
        return String.format(Locale.ENGLISH, TWO_DECIMALS_FORMATTER,
                             getCurrentPosition() / (float) MILLISECONDS
        );
    }

    private String getClipCurrentDurationInMinutes() {
        return String.format(
                Locale.ENGLISH, TWO_DECIMALS_FORMATTER, getCurrentPosition() / (double) MINS_IN_MILLISECONDS
        );
    }

    /**
     * For example, a position of 30000 of 120000 ms gives "25.00". With a zero duration, the
     * double division yields NaN or Infinity instead of throwing.
     */
    private String getPercentage() {
        return String.format(
                Locale.ENGLISH, TWO_DECIMALS_FORMATTER, (getCurrentPosition() * 100.0) / getDuration()
        );
    }

    /**
     * True when the measured view height equals the window or display height, or the measured
     * width equals its width. A view that fills only the screen width therefore counts.
     */
    private boolean getScreenMode() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) {
            return false;
        }

        Integer widthScreenSize, heightScreenSize;
        boolean isFullHeightWidth;

        // From Android R the current window bounds are used; on older versions the default display
        // size is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect rect = windowManager.getCurrentWindowMetrics()
                    .getBounds();
            widthScreenSize = rect.width();
            heightScreenSize = rect.height();
            isFullHeightWidth = videoViewHeight == heightScreenSize || videoViewWidth == widthScreenSize;
        } else {
            Display display = windowManager.getDefaultDisplay();
            Point sizeDisplay = new Point();
            display.getSize(sizeDisplay);
            widthScreenSize = sizeDisplay.x;
            heightScreenSize = sizeDisplay.y;
            isFullHeightWidth = videoViewHeight == heightScreenSize || videoViewWidth == widthScreenSize;
        }

        return isFullHeightWidth;
    }

    /**
     * The bin size is a setting in whole seconds and must parse as an int. For example, with a 10
     * s bin and a 95.5 s clip, floor((95.5 + 10) / 10) = 10, which gives "90-100". A clip of
     * exactly 100 s gives floor(11.0) = 11, which gives "100-110".
     */
    private String getDurationBasedOnBins() {
        int durationBin = Integer.parseInt(dataCollector.getSettingValue("ora_dc_video_bin"));
        double durationVideo = getDuration() / (double) MILLISECONDS;
        int currentBin = (int) Math.floor((durationVideo + durationBin) / durationBin);
        int durationBinFrom = (currentBin - 1) * durationBin;
        int durationBinTo = currentBin * durationBin;

        return String.format(Locale.ENGLISH, DURATION_BASED_ON_BINS_FORMATTER, durationBinFrom, durationBinTo);
    }

    /**
     * Fills the fields shared by every event except Error. It needs uri to be set and reads the
     * volume, so it also resets the observer's baseline.
     */
    private void buildVideoMeta(ORAVideoMeta.ORAVideoMetaBuilder builder) {
        builder.clipDurationInMinutes(getClipDurationInMinutes())
                .clipDurationInSeconds(getClipDurationInSecs())
                .clipResolution(getVideoResolution())
                .playerResolution(getPlayerResolution())
                .clipExtension(extension)
                .clipSource(uri.toString())
                .clipVolume(getVolume())
                .clipProvider(uri.getHost())
                .clipScreenMode(String.valueOf(getScreenMode()))
                .clipDurationBasedOnBins(getDurationBasedOnBins());
    }

    private void triggerVideoLoadMetaEvent() {
        // Boolean.parseBoolean returns false for null or any text other than "true", so a missing
        // setting disables the event; each trigger below checks its own setting the same way.
        if (!Boolean.parseBoolean(
                dataCollector.getSettingValue("ora_dc_video_load_meta_auto_enabled"))) {
            return;
        }

        ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                getVideoName(),
                "LoadMeta"
        );

        buildVideoMeta(builder);

        ORAEventMeta eventMeta = new ORAEventMeta(
                "/video/load_meta",
                getVideoName(),
                null
        );

        dataCollector.triggerVideoLoadMetaEvent(eventMeta, builder.build());
    }

    /**
     * Sent only for the first start of the view, through videoResumeTracker.
     */
    private void triggerVideoPlayEvent() {
        if (!Boolean.parseBoolean(
                dataCollector.getSettingValue("ora_dc_video_play_auto_enabled"))) {
            return;
        }

        ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                getVideoName(),
                "Play"
        );

        buildVideoMeta(builder);

        ORAEventMeta eventMeta = new ORAEventMeta(
                "/video/play",
                getVideoName(),
                null
        );

        dataCollector.triggerVideoPlayEvent(eventMeta, builder.build());
    }

    /**
     * Carries the current position and percentage in addition to the shared fields.
     */
    private void triggerVideoResumeEvent() {
        if (!Boolean.parseBoolean(
                dataCollector.getSettingValue("ora_dc_video_resume_auto_enabled"))) {
            return;
        }

        ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                getVideoName(),
                "Resume"
        )
                .clipCurrentDurationInSeconds(getClipCurrentDurationInSecs())
                .clipCurrentDurationInMinutes(getClipCurrentDurationInMinutes())
                .clipPercentage(getPercentage());

        buildVideoMeta(builder);

        ORAEventMeta eventMeta = new ORAEventMeta(
                "/video/resume",
                getVideoName(),
                null
        );

        dataCollector.triggerVideoResumeEvent(eventMeta, builder.build());
    }

    private void triggerVideoPauseEvent() {
        if (!Boolean.parseBoolean(
                dataCollector.getSettingValue("ora_dc_video_pause_auto_enabled"))) {
            return;
        }

        ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                getVideoName(),
                "Pause"
        )
                .clipCurrentDurationInSeconds(getClipCurrentDurationInSecs())
                .clipCurrentDurationInMinutes(getClipCurrentDurationInMinutes())
                .clipPercentage(getPercentage());

        buildVideoMeta(builder);

        ORAEventMeta eventMeta = new ORAEventMeta(
                "/video/pause",
                getVideoName(),
                null
        );

        dataCollector.triggerVideoPauseEvent(eventMeta, builder.build());
    }

    /**
     * Called from start after super.start; it decides between Play and Resume.
     */
    private void videoResumeTracker() {
        if (!isStarted) {
            isStarted = true;
            triggerVideoPlayEvent();
        } else {
            triggerVideoResumeEvent();
        }
    }

    /**
     * Wraps the caller's prepared listener and runs its steps in this order: volume baseline,
     * load-meta event, caller's listener, tracker setup, then the load event. A start() called
     * from the caller's listener runs before this prepare arms the trackers, so it can only use a
     * handler left from an earlier prepare, or none on the first.
     */
    private class OnORAPreparedListener implements MediaPlayer.OnPreparedListener {

        private final MediaPlayer.OnPreparedListener listener;

        OnORAPreparedListener(MediaPlayer.OnPreparedListener l) {
            listener = l;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Sets the volume baseline, so the observer reports only changes made after this
            // point.
            getVolume();

            triggerVideoLoadMetaEvent();

            if (listener != null) {
                listener.onPrepared(mp);
            }

            // The seek listener is set on the MediaPlayer itself, since the view does not expose
            // one.
            initializeSeekEventTracker(mp);
            initializeQuartileEventTracker();
            initializeBeaconEventTracker();

            if (!Boolean.parseBoolean(
                    dataCollector.getSettingValue("ora_dc_video_load_auto_enabled"))) {
                // The trackers are already armed at this point, so disabling the load event does
                // not disable them.
                return;
            }

            ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                    getVideoName(),
                    "Load"
            );

            buildVideoMeta(builder);

            ORAEventMeta eventMeta = new ORAEventMeta(
                    "/video/load",
                    getVideoName(),
                    null
            );

            dataCollector.triggerVideoLoadEvent(eventMeta, builder.build());
        }

        private void initializeQuartileEventTracker() {
            if (Boolean.parseBoolean(dataCollector.getSettingValue(
                    "ora_dc_video_quartile_auto_enabled"))) {
                initializeQuartileArray();
                // A new Handler replaces any previous one on each prepare with quartiles enabled,
                // and it posts the first poll.
                eventTrackerHandler = new Handler(Looper.myLooper());
                eventTrackerHandler.postDelayed(mRunnable, EVENT_TRACKER_DELAY);
            }
        }

        private void initializeQuartileArray() {
            if (!quartileArray.isEmpty()) {
                quartileArray.clear();
            }

            // The step is the configured percentage of the duration, and the cast to long keeps
            // the multiplication from overflowing int. For example, 120000 ms at 25 gives 30000,
            // so the marks are 30000, 60000, 90000 and 120000; with 100000 ms at 30, the marks are
            // 30000, 60000 and 90000.
            long quartileQuantity =
                    (long) getDuration() * Integer.parseInt(dataCollector.getSettingValue("ora_dc_video_pct_inc")) / 100L;

            for (long j = quartileQuantity; j <= getDuration(); j += quartileQuantity) {
                quartileArray.add(j);
            }
        }

        private void initializeBeaconArray() {
            if (!beaconArray.isEmpty()) {
                beaconArray.clear();
            }

            // The beacon rate is in seconds. For example, a rate of 10 with a 35000 ms clip gives
            // marks at 10000, 20000 and 30000.
            long beaconQuantity = Integer.parseInt(dataCollector.getSettingValue(
                    "ora_dc_video_beacon_rate")) * MILLISECONDS;
            for (long j = beaconQuantity; j <= getDuration(); j += beaconQuantity) {
                beaconArray.add(j);
            }
        }

        private void initializeBeaconEventTracker() {
            if (Boolean.parseBoolean(
                    dataCollector.getSettingValue("ora_dc_video_beacon_auto_enabled"))) {
                initializeBeaconArray();
                // The handler is created and the poll posted only if quartile setup has not
                // already done it, so a single loop serves both lists.
                if (eventTrackerHandler == null) {
                    eventTrackerHandler = new Handler(Looper.myLooper());
                    eventTrackerHandler.postDelayed(mRunnable, EVENT_TRACKER_DELAY);
                }
            }
        }

        private void initializeSeekEventTracker(MediaPlayer mp) {
            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Rebuilding restores every mark of an enabled tracker, so marks already
                    // reported can fire again when playback passes them after a seek.
                    if (Boolean.parseBoolean(dataCollector.getSettingValue("ora_dc_video_beacon_auto_enabled"))) {
                        initializeBeaconArray();
                    }
                    if (Boolean.parseBoolean(dataCollector.getSettingValue("ora_dc_video_quartile_auto_enabled"))) {
                        initializeQuartileArray();
                    }
                    // Sent after the lists are rebuilt, with the position reached by the seek.
                    triggerVideoSeekEvent();
                }
            });
        }

        /**
         * Like Pause, it carries the current position and percentage with the shared fields.
         */
        private void triggerVideoSeekEvent() {
            if (!Boolean.parseBoolean(
                    dataCollector.getSettingValue("ora_dc_video_seek_auto_enabled"))) {
                return;
            }
            ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                    getVideoName(),
                    "Seek"
            )
                    .clipCurrentDurationInSeconds(getClipCurrentDurationInSecs())
                    .clipCurrentDurationInMinutes(getClipCurrentDurationInMinutes())
                    .clipPercentage(getPercentage());

            buildVideoMeta(builder);

            ORAEventMeta eventMeta = new ORAEventMeta(
                    "/video/seek",
                    getVideoName(),
                    null
            );

            dataCollector.triggerVideoSeekEvent(eventMeta, builder.build());
        }
    }

    /**
     * Calls the caller's listener first, then sends the completion event only if isCompleted is
     * still set.
     */
    private class OnORACompletionListener implements MediaPlayer.OnCompletionListener {

        private final MediaPlayer.OnCompletionListener listener;

        OnORACompletionListener(MediaPlayer.OnCompletionListener l) {
            listener = l;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (listener != null) {
                listener.onCompletion(mp);
            }
            if (isCompleted) {
                isCompleted = false;
                triggerVideoCompletionEvent();
            }
        }

        private void triggerVideoCompletionEvent() {
            if (!Boolean.parseBoolean(
                    dataCollector.getSettingValue("ora_dc_video_completion_auto_enabled"))) {
                return;
            }

            ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                    getVideoName(),
                    "Completion"
            );

            buildVideoMeta(builder);

            ORAEventMeta eventMeta = new ORAEventMeta(
                    "/video/completion",
                    getVideoName(),
                    null
            );

            // Built with the shared fields from buildVideoMeta and no position fields.
            dataCollector.triggerVideoCompletionEvent(eventMeta, builder.build());
        }
    }

    /**
     * Wraps an optional caller listener. The caller's return value is ignored, and onError always
     * returns true, which tells MediaPlayer the error was handled, so no completion callback
     * follows the error.
     */
    private class OnORAErrorListener implements MediaPlayer.OnErrorListener {

        private final MediaPlayer.OnErrorListener listener;

        OnORAErrorListener(MediaPlayer.OnErrorListener l) {
            listener = l;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (listener != null) {
                listener.onError(mp, what, extra);
            }
            triggerVideoErrorEvent(extra);
            return true;
        }

        private void triggerVideoErrorEvent(int extra) {
            if (!Boolean.parseBoolean(
                    dataCollector.getSettingValue("ora_dc_video_error_auto_enabled"))) {
                return;
            }

            // Only URI, extension and screen-mode fields are set here; buildVideoMeta is not used,
            // so no duration or volume is read.
            ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                    getVideoName(),
                    "Error"
            )
                    .clipExtension(extension)
                    .clipSource(uri.toString())
                    .clipProvider(uri.getHost())
                    .clipScreenMode(String.valueOf(getScreenMode()));

            ORAEventMeta eventMeta = new ORAEventMeta(
                    "/video/error",
                    getVideoName(),
                    null
            );

            // The message is chosen from the extra code alone; any code other than the four listed
            // gets the unknown-error text.
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    builder.clipType("Error: A network error caused the video download to fail part-way.");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    builder.clipType("Error: The video playback was aborted due to a corruption problem or because the video used features your player did not support.");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    builder.clipType("Error: You aborted the video playback.");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    builder.clipType("Error: The video could not be loaded, either because the server or network failed or because the format is not supported.");
                    break;
                default:
                    builder.clipType("Error: An unknown error occurred.");
            }

            dataCollector.triggerVideoErrorEvent(eventMeta, builder.build());
        }
    }

    /**
     * Polls every 400 ms while playing, and each poll sends at most one quartile and one beacon.
     * Once isPlaying() is false it stops reposting itself, and start posts it again.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                triggerVideoQuartileEvent();
                triggerVideoBeaconEvent();
                eventTrackerHandler.postDelayed(this, EVENT_TRACKER_DELAY);
            }
        }

        private void triggerVideoQuartileEvent() {
            if (quartileArray.isEmpty()) {
                return;
            }

            for (long quartile : quartileArray) {
                // A mark fires when it lies within 400 ms of the position. For example, at 29800
                // ms the window is 29400 to 30200, so the mark at 30000 is reported.
                if (getCurrentPosition() - DURATION_EXPECTED_DEVIATION <= quartile
                    && quartile <= getCurrentPosition() + DURATION_EXPECTED_DEVIATION) {
                    ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                            getVideoName(),
                            "Quartile"
                    )
                            .clipCurrentDurationInSeconds(getClipCurrentDurationInSecs())
                            .clipCurrentDurationInMinutes(getClipCurrentDurationInMinutes())
                            .clipPercentage(getPercentage());

                    buildVideoMeta(builder);

                    ORAEventMeta eventMeta = new ORAEventMeta(
                            "/video/quartile",
                            getVideoName(),
                            null
                    );

                    dataCollector.triggerVideoQuartileEvent(eventMeta, builder.build());

                    // The argument is a boxed Long, so this removes by value rather than by index.
                    quartileArray.remove(quartile);
                    // Leaving the loop is required, because continuing the for-each after remove
                    // would throw ConcurrentModificationException.
                    break;
                }
            }
        }

        private void triggerVideoBeaconEvent() {
            if (beaconArray.isEmpty()) {
                return;
            }

            // Uses the same window test as the quartiles. It removes the matched beacon by value
            // and stops after one match for the same reason.
            for (long beacon : beaconArray) {
                if (getCurrentPosition() - DURATION_EXPECTED_DEVIATION <= beacon
                    && beacon <= getCurrentPosition() + DURATION_EXPECTED_DEVIATION) {
                    ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                            getVideoName(),
                            "Beacon"
                    )
                            .clipCurrentDurationInSeconds(getClipCurrentDurationInSecs())
                            .clipCurrentDurationInMinutes(getClipCurrentDurationInMinutes())
                            .clipPercentage(getPercentage());

                    buildVideoMeta(builder);

                    ORAEventMeta eventMeta = new ORAEventMeta(
                            "/video/beacon",
                            getVideoName(),
                            null
                    );

                    dataCollector.triggerVideoBeaconEvent(eventMeta, builder.build());

                    beaconArray.remove(beacon);
                    break;
                }
            }
        }
    };


    /**
     * Receives every Settings.System change and turns only real changes of the music-stream volume
     * into events.
     */
    private class ORAVolumeContentObserver extends ContentObserver {

        ORAVolumeContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The event is built before the baseline line below runs, but buildVideoMeta already
            // reads the new level, so the event reports the new volume.
            if (currentVolume != volumeOldValue) {
                triggerVideoVolumeChangeEvent();
                volumeOldValue = currentVolume;
            }
        }

        private void triggerVideoVolumeChangeEvent() {
            // Without a video there is nothing to report on.
            if (uri == null || !Boolean.parseBoolean(
                    dataCollector.getSettingValue("ora_dc_video_volume_change_auto_enabled"))) {
                return;
            }

            ORAVideoMeta.ORAVideoMetaBuilder builder = new ORAVideoMeta.ORAVideoMetaBuilder(
                    getVideoName(),
                    "VolumeChange"
            )
                    .clipCurrentDurationInSeconds(getClipCurrentDurationInSecs())
                    .clipCurrentDurationInMinutes(getClipCurrentDurationInMinutes())
                    .clipPercentage(getPercentage());

            buildVideoMeta(builder);

            ORAEventMeta eventMeta = new ORAEventMeta(
                    "/video/volume_change",
                    getVideoName(),
                    null
            );

            dataCollector.triggerVideoVolumeChangeEvent(eventMeta, builder.build());
        }
    }
}
