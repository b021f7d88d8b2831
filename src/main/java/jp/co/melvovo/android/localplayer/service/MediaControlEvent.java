package jp.co.melvovo.android.localplayer.service;

import de.greenrobot.event.EventBus;

/**
 * A change of the player's state, posted on the default EventBus. The value is the current
 * Track (or null when there is none).
 */
public class MediaControlEvent {

    public enum MediaControlEventType {
        START, STOP, PAUSE, CURRENT_TRACK_CHANGE, PREPARED, BUFFRING
    }

    /**
     * The playback position, posted about once a second while playing.
     */
    public static class MediaProgressEvent {
        private final int duration;
        private final int progress;

        public MediaProgressEvent(int duration, int progress) {
            this.duration = duration;
            this.progress = progress;
        }

        public int getDuration() {
            return duration;
        }

        public int getProgress() {
            return progress;
        }
    }

    /**
     * What MediaPlayerService reports through: it posts each report as an event.
     */
    public static class MediaStub {
        public void onControl(MediaControlEventType type, Object value) {
            EventBus.getDefault().post(new MediaControlEvent(type, value));
        }

        public void onProgress(int duration, int progress) {
            EventBus.getDefault().post(new MediaProgressEvent(duration, progress));
        }
    }

    private static MediaStub mediaStub;

    private final MediaControlEventType type;
    private final Object value;

    public MediaControlEvent(MediaControlEventType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public MediaControlEventType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Keeps the first stub registered, so that every holder hands the service the same one.
     */
    public static synchronized void registerStub(MediaStub stub) {
        if (mediaStub == null) {
            mediaStub = stub;
        }
    }

    public static synchronized MediaStub getMediaStub() {
        return mediaStub;
    }
}
