// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

/**
 * Video clip state for the video events; every field is sent as text. Built with
 * ORAVideoMetaBuilder, whose clip type is the event label ("Play", "Seek", an error text, ...).
 */
public class ORAVideoMeta implements Cloneable {
    private String mClipName;
    private String mClipType;
    private String mClipDurationInSeconds;
    private String mClipDurationInMinutes;
    private String mClipExtension;
    private String mClipProvider;
    private String mClipVolume;
    private String mPlayerResolution;
    private String mClipResolution;
    private String mClipDurationBasedOnBins;
    private String mClipScreenMode;
    private String mClipSource;
    private String mClipPercentage;
    private String mClipCurrentDurationInSeconds;
    private String mClipCurrentDurationInMinutes;

    private ORAVideoMeta() {
    }

    public String getClipName() {
        return mClipName;
    }

    public String getClipType() {
        return mClipType;
    }

    /**
     * No caller sets a title, so there is none and wt.clip_n falls back to the clip name.
     */
    public String getClipTitle() {
        return null;
    }

    public String getClipDurationInSeconds() {
        return mClipDurationInSeconds;
    }

    public String getClipDurationInMinutes() {
        return mClipDurationInMinutes;
    }

    public String getClipExtension() {
        return mClipExtension;
    }

    public String getClipProvider() {
        return mClipProvider;
    }

    public String getClipVolume() {
        return mClipVolume;
    }

    public String getPlayerResolution() {
        return mPlayerResolution;
    }

    public String getClipResolution() {
        return mClipResolution;
    }

    public String getClipDurationBasedOnBins() {
        return mClipDurationBasedOnBins;
    }

    public String getClipScreenMode() {
        return mClipScreenMode;
    }

    public String getClipSource() {
        return mClipSource;
    }

    public String getClipPercentage() {
        return mClipPercentage;
    }

    public String getClipCurrentDurationInSeconds() {
        return mClipCurrentDurationInSeconds;
    }

    public String getClipCurrentDurationInMinutes() {
        return mClipCurrentDurationInMinutes;
    }

    public static class ORAVideoMetaBuilder {
        private final ORAVideoMeta mMeta = new ORAVideoMeta();

        public ORAVideoMetaBuilder(String clipName, String clipType) {
            mMeta.mClipName = clipName;
            mMeta.mClipType = clipType;
        }

        public ORAVideoMetaBuilder clipType(String value) {
            mMeta.mClipType = value;
            return this;
        }

        public ORAVideoMetaBuilder clipDurationInSeconds(String value) {
            mMeta.mClipDurationInSeconds = value;
            return this;
        }

        public ORAVideoMetaBuilder clipDurationInMinutes(String value) {
            mMeta.mClipDurationInMinutes = value;
            return this;
        }

        public ORAVideoMetaBuilder clipExtension(String value) {
            mMeta.mClipExtension = value;
            return this;
        }

        public ORAVideoMetaBuilder clipProvider(String value) {
            mMeta.mClipProvider = value;
            return this;
        }

        public ORAVideoMetaBuilder clipVolume(String value) {
            mMeta.mClipVolume = value;
            return this;
        }

        public ORAVideoMetaBuilder playerResolution(String value) {
            mMeta.mPlayerResolution = value;
            return this;
        }

        public ORAVideoMetaBuilder clipResolution(String value) {
            mMeta.mClipResolution = value;
            return this;
        }

        public ORAVideoMetaBuilder clipDurationBasedOnBins(String value) {
            mMeta.mClipDurationBasedOnBins = value;
            return this;
        }

        public ORAVideoMetaBuilder clipScreenMode(String value) {
            mMeta.mClipScreenMode = value;
            return this;
        }

        public ORAVideoMetaBuilder clipSource(String value) {
            mMeta.mClipSource = value;
            return this;
        }

        public ORAVideoMetaBuilder clipPercentage(String value) {
            mMeta.mClipPercentage = value;
            return this;
        }

        public ORAVideoMetaBuilder clipCurrentDurationInSeconds(String value) {
            mMeta.mClipCurrentDurationInSeconds = value;
            return this;
        }

        public ORAVideoMetaBuilder clipCurrentDurationInMinutes(String value) {
            mMeta.mClipCurrentDurationInMinutes = value;
            return this;
        }

        /**
         * Returns a copy, so later setter calls on this builder do not change a built meta.
         */
        public ORAVideoMeta build() {
            try {
                return (ORAVideoMeta) mMeta.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
