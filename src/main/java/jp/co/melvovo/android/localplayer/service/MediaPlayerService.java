package jp.co.melvovo.android.localplayer.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.mediaplayer.AudioEffectSetting;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent.MediaControlEventType;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Plays the play order (tb_playorder) with android.media.MediaPlayer, from its current entry on,
 * with repeat and shuffle, and carries the audio effects and the visualizer of the player. With
 * cross-fade on, the next track starts on a second player FADE ms before the end of the current one
 * (once FADE ms of it have played) and fades in while the ending one fades out.
 * Intent actions: "playpause", "stop", "reset" (the play order changed: play its current entry,
 * else its first) and "reload.configuration" (apply the saved effects and cross-fade setting again).
 * The current entry's f_state is its play state: 1 stopped, 2 playing, 3 paused; others are 0.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, Visualizer.OnDataCaptureListener {
    private static final String TAG = MediaPlayerService.class.getSimpleName();
    private static final int FADE = 5000;

    public class PlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder binder = new PlayerBinder();
    private final Handler handler = new Handler();
    private final Random random = new Random();
    private MediaPlayer player;
    private Track current;
    private boolean prepared;
    private boolean playWhenPrepared;
    private int state;
    private int bufferPercent;
    /** 0 off, 1 one, 2 all (the now-playing page labels 1 "REP1"). */
    private int repeatMode;
    private boolean shuffle;
    private boolean crossFade;
    /** The ending player while it fades out under the next track, else null. */
    private MediaPlayer fading;
    private int fadeStep;
    private Equalizer equalizer;
    private Virtualizer virtualizer;
    private BassBoost bassBoost;
    private Visualizer visualizer;
    private byte[] waveform;
    /** Each callback with what it asked for: fft, waveform. */
    private final Map<IMediaPlayerServiceVisualizerCallback, boolean[]> visualizerCallbacks =
            new LinkedHashMap<IMediaPlayerServiceVisualizerCallback, boolean[]>();
    private MediaControlEvent.MediaStub mediaStub;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaStub != null) {
                mediaStub.onProgress((int) getDuration(), (int) getPosition());
            }
            if (crossFade && state == 2 && fading == null && getPosition() >= FADE
                    && getDuration() - getPosition() <= FADE) {
                fadeToNext();
            }
            handler.removeCallbacks(this);
            if (state == 2) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Steps the volumes of a cross-fade, ten steps over FADE ms. */
    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            float volume = ++fadeStep / 10f;
            if (volume >= 1) {
                endFade();
                return;
            }
            fading.setVolume(1 - volume, 1 - volume);
            player.setVolume(volume, volume);
            handler.postDelayed(this, FADE / 10);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = newPlayer();
        crossFade = new Setting(this).isCrossFade();
        int session = player.getAudioSessionId();
        try {
            equalizer = new Equalizer(0, session);
            virtualizer = new Virtualizer(0, session);
            bassBoost = new BassBoost(0, session);
        } catch (RuntimeException e) {
            LogUtil.error(TAG, "audio effects", e);
        }
        applyEffects(0);
        current = PlayOrderHelper.getCurrentTrack(this);
        setState(current != null ? 1 : 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        LogUtil.log(TAG, "onStartCommand " + action);
        if ("playpause".equals(action)) {
            if (state == 2) {
                pause();
            } else {
                play();
            }
        } else if ("stop".equals(action)) {
            stop();
        } else if ("reset".equals(action)) {
            stop();
            current = PlayOrderHelper.getCurrentTrack(this);
            if (current == null) {
                current = nextTrack(-1);
            }
            if (current != null) {
                load(current, true);
            } else {
                setState(0);
                report(MediaControlEventType.CURRENT_TRACK_CHANGE);
            }
        } else if ("reload.configuration".equals(action)) {
            applyEffects(0);
            crossFade = new Setting(this).isCrossFade();
            ((MyApplication) getApplication()).notifyServiceStateChanged();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressRunnable);
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        if (equalizer != null) {
            equalizer.release();
        }
        if (virtualizer != null) {
            virtualizer.release();
        }
        if (bassBoost != null) {
            bassBoost.release();
        }
        endFade();
        player.release();
        if (state != 0) {
            setState(1);
        }
        ((MyApplication) getApplication()).notifyServiceReleased();
        super.onDestroy();
    }

    private void play() {
        if (prepared) {
            player.start();
            setState(2);
            report(MediaControlEventType.START);
            progressRunnable.run();
            return;
        }
        if (current == null) {
            current = nextTrack(-1);
        }
        if (current != null) {
            load(current, true);
        }
    }

    private void pause() {
        endFade();
        playWhenPrepared = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        setState(3);
        report(MediaControlEventType.PAUSE);
    }

    private void stop() {
        endFade();
        playWhenPrepared = false;
        player.reset();
        prepared = false;
        if (current != null) {
            setState(1);
        }
        report(MediaControlEventType.STOP);
    }

    /**
     * Makes the track the current entry and prepares it, starting it once prepared if play is
     * true. A source the player cannot open leaves it stopped.
     */
    private void load(Track track, boolean play) {
        player.reset();
        prepared = false;
        bufferPercent = 0;
        current = track;
        setState(1);
        report(MediaControlEventType.CURRENT_TRACK_CHANGE);
        try {
            // A stream track is read through the local stream server, which caches its bytes.
            String uri = track.getUri();
            if (StreamCacheClient.SCHEME.equals(Uri.parse(uri).getScheme())) {
                uri = StreamMediaServer.getUrl(this, uri);
            }
            player.setDataSource(this, Uri.parse(uri));
            playWhenPrepared = play;
            player.prepareAsync();
        } catch (Exception e) {
            LogUtil.error(TAG, "load " + track.getUri(), e);
            player.reset();
            report(MediaControlEventType.STOP);
        }
    }

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnBufferingUpdateListener(this);
        return mp;
    }

    /**
     * Starts the track onCompletion would play on a new player in the same audio session (so the
     * effects and the visualizer go on), silent at first, and fades it in over the ending one.
     */
    private void fadeToNext() {
        Track next = repeatMode == 1 ? current : nextTrack(current.getId());
        if (next == null) {
            return;
        }
        fading = player;
        fading.setOnCompletionListener(null);
        fading.setOnErrorListener(null);
        player = newPlayer();
        player.setAudioSessionId(fading.getAudioSessionId());
        player.setVolume(0, 0);
        fadeStep = 0;
        load(next, true);
        handler.postDelayed(fadeRunnable, FADE / 10);
    }

    /** Ends a cross-fade: the ending player is released and the current one plays at full volume. */
    private void endFade() {
        handler.removeCallbacks(fadeRunnable);
        if (fading != null) {
            fading.release();
            fading = null;
        }
        player.setVolume(1, 1);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        report(MediaControlEventType.PREPARED);
        if (playWhenPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Track next = repeatMode == 1 ? current : nextTrack(current != null ? current.getId() : -1);
        if (next != null) {
            load(next, true);
        } else {
            setState(1);
            report(MediaControlEventType.STOP);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.log(TAG, "onError " + what + "/" + extra);
        player.reset();
        prepared = false;
        setState(current != null ? 1 : 0);
        report(MediaControlEventType.STOP);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        report(MediaControlEventType.BUFFRING);
    }

    /**
     * The entry after the one with this id in the play order (the first for an id not in it), or
     * a random other entry with shuffle. Past the end it wraps with repeat all, else it is null.
     */
    private Track nextTrack(long id) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = getContentResolver().query(PlayOrderContentProvider.PLAYORDER_URI,
                new String[] {"_id"}, null, null, "f_index,_id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();
        }
        int index = ids.indexOf(id);
        int next;
        if (shuffle && index >= 0 && ids.size() > 1) {
            next = random.nextInt(ids.size() - 1);
            if (next >= index) {
                next++;
            }
        } else {
            next = index + 1;
            if (next >= ids.size()) {
                if (repeatMode != 2 || ids.isEmpty()) {
                    return null;
                }
                next = 0;
            }
        }
        return PlayOrderHelper.getTrack(this, ids.get(next));
    }

    /**
     * Stores the play state on the current entry and clears it on every other one.
     */
    private void setState(int state) {
        this.state = state;
        ContentValues values = new ContentValues();
        values.put("f_state", 0);
        String id = String.valueOf(current != null ? current.getId() : -1);
        getContentResolver().update(PlayOrderContentProvider.PLAYORDER_URI, values,
                "f_state != 0 AND _id != ?", new String[] {id});
        if (current != null) {
            current.setPlayState(state);
            values.put("f_state", state);
            getContentResolver().update(
                    ContentUris.withAppendedId(PlayOrderContentProvider.PLAYORDER_URI, current.getId()),
                    values, null, null);
        }
        ((MyApplication) getApplication()).notifyServiceStateChanged();
    }

    private void report(MediaControlEventType type) {
        if (mediaStub != null) {
            mediaStub.onControl(type, current);
        }
    }

    public void setMediaStub(MediaControlEvent.MediaStub mediaStub) {
        this.mediaStub = mediaStub;
    }

    public boolean isPlaying() {
        return state == 2;
    }

    /**
     * The play state of the current entry (see the class comment); 0 when there is none.
     */
    public int getStatus() {
        return state;
    }

    public long getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        if (prepared) {
            return player.getDuration();
        }
        return current != null ? current.getDuration() : 0;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            progressRunnable.run();
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    /**
     * Stores the effects' state in the slot: 0 is applied when the player starts, 1 to 5 are
     * presets.
     */
    public void saveEffects(int slot) {
        AudioEffectSetting setting = new AudioEffectSetting(this);
        setting.read(equalizer, virtualizer, bassBoost);
        AudioEffectSetting.save(setting, slot);
    }

    private void applyEffects(int slot) {
        AudioEffectSetting setting = new AudioEffectSetting(this);
        AudioEffectSetting.load(setting, slot);
        setting.apply(equalizer, virtualizer, bassBoost);
    }

    /**
     * Starts handing the visualizer's captures to the callback: the FFT and/or the waveform, as
     * asked. The capture runs while any callback is registered, at 20 captures a second with
     * highRate, else 10.
     */
    public synchronized void registerVisualizerCallback(IMediaPlayerServiceVisualizerCallback callback,
            boolean highRate, boolean fft, boolean waveform) throws RemoteException {
        visualizerCallbacks.put(callback, new boolean[] {fft, waveform});
        if (visualizer == null) {
            try {
                visualizer = new Visualizer(player.getAudioSessionId());
                visualizer.setDataCaptureListener(this, highRate ? 20000 : 10000, true, true);
                visualizer.setEnabled(true);
            } catch (RuntimeException e) {
                LogUtil.error(TAG, "visualizer", e);
                visualizer = null;
            }
        }
    }

    public synchronized void unregisterVisualizerCallback(IMediaPlayerServiceVisualizerCallback callback)
            throws RemoteException {
        visualizerCallbacks.remove(callback);
        if (visualizerCallbacks.isEmpty() && visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        this.waveform = waveform;
    }

    @Override
    public synchronized void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        for (Map.Entry<IMediaPlayerServiceVisualizerCallback, boolean[]> entry : visualizerCallbacks.entrySet()) {
            try {
                entry.getKey().onVisualizerCaptured(entry.getValue()[0] ? fft : null,
                        entry.getValue()[1] ? waveform : null, samplingRate);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "visualizer callback", e);
            }
        }
    }
}
