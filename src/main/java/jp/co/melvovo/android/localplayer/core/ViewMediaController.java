/*
 * Binds an activity's playback bar (title, subtitle, time, seek bar, album art, play/pause button)
 * to the media service and keeps it current. init must run first: it looks up the views, wires
 * their listeners and starts a 500 ms polling loop that calls updatePlaybackState until the
 * activity is destroyed. updateMediaInfo shows the current track's metadata and art. The activity
 * must be a BaseActivity, because the service is reached through getServiceHolder. The shared
 * flags isPlaying and isTracking let clicks, drags and polls agree on the button icon and the bar
 * position.
 */
package jp.co.melvovo.android.localplayer.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.fragment.view.GestureDetectRelativeLayout;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ViewMediaController {
    private static final String TAG = ViewMediaController.class.getSimpleName();

    private GestureDetectRelativeLayout controlRoot;
    Activity activity;
    private DiscreteSeekBar progressBar;
    private TextView titleView;
    private TextView subTitleView;
    private TextView timeView;
    ImageView albumArtView;
    FloatingActionButton playPauseButton;
    private int screenHeight;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Listeners are called in the order they were added; addTapListener keeps out null and
     * duplicate entries.
     */
    final List<TapListener> tapListeners = new ArrayList<TapListener>();

    private Object lock = new Object();
    private float initialValue = -1;
    /**
     * Flipped at once on a button click, then replaced by the service's value on the next poll.
     */
    boolean isPlaying = false;
    /**
     * True while the user is dragging the seek bar, so polling and progress reports do not move
     * the thumb under the finger.
     */
    boolean isTracking;
    /**
     * Polls the service every 500 ms by reposting itself; the chain ends once the activity reports
     * it is destroyed.
     */
    Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            if (activity.isDestroyed()) {
                return;
            }
            updatePlaybackState();
            
            // Removing any pending copy before reposting keeps a single queued poll, even if the
            // runnable was posted more than once.
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 500);
            
        }
    };
    Handler handler = new Handler();
    /**
     * RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, which halves bitmap memory for the
     * art; EXIF orientation is applied when decoding.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Needs an activity whose layout holds all the looked-up ids; until this runs the view fields
     * are null and the update methods cannot be used.
     */
    public void init(Activity activity) {
        this.activity = activity;
        this.controlRoot = (GestureDetectRelativeLayout) this.activity.findViewById(R.id.controlRoot);
        this.controlRoot.setOnTapListener(new GestureDetectRelativeLayout.OnTapListener() {
            @Override
            public void onTap(int tapCount, float x, float y) {
                // Stops at the first listener that returns false, so later listeners never see
                // that tap.
                for (TapListener tapListener : tapListeners) {
                    if (!tapListener.onControlTap(tapCount)) {
                        return;
                    }
                }
            }
        });
        this.titleView = (TextView) this.activity.findViewById(R.id.textTitle);
        this.subTitleView = (TextView) this.activity.findViewById(R.id.textSubTitle);
        this.timeView = (TextView) this.activity.findViewById(R.id.textTime);
        this.progressBar = (DiscreteSeekBar) activity.findViewById(R.id.progressBar);
        this.progressBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(
                    DiscreteSeekBar discreteSeekBar, int progress,
                    boolean fromUser) {
                // Only user changes trigger a seek; the setProgress calls made while polling also
                // fire this callback with fromUser false, and without the check each poll would
                // seek.
                if (fromUser) {
                    final ServiceHolder serviceHolder = ((BaseActivity) ViewMediaController.this.activity).getServiceHolder();
                    if (serviceHolder != null) {
                        serviceHolder.seekTo(progress);
                    }

                    controlRoot.onOperation(true);

                    // During a drag the refresh waits for onStopTrackingTouch, which redraws once
                    // the finger lifts.
                    if (!isTracking) {
                        updatePlaybackState();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                isTracking = false;
                updatePlaybackState();
            }
        });

        // Keeps the raw value but makes the bubble label show it as formatted time instead of a
        // bare number.
        this.progressBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public String transformToString(int value) {
                return MiscUtils.formatTime(value);
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }
        });

        this.albumArtView = (ImageView) this.activity.findViewById(R.id.imageAlbumArt);
        // 0x77 alpha is about 47% black; DARKEN keeps the darker of art and tint, so light art is
        // dimmed behind the overlaid text.
        this.albumArtView.setColorFilter(0x77000000, PorterDuff.Mode.DARKEN);
        this.playPauseButton = (FloatingActionButton) this.activity.findViewById(R.id.btnPlayPause);
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is toggled without waiting for the service; if the service ends up in
                // another state, the next poll sets isPlaying and the icon back to match it.
                Intent mediaService = new Intent(ViewMediaController.this.activity, MediaPlayerService.class);
                mediaService.setAction("playpause");
                ViewMediaController.this.activity.startService(mediaService);
                isPlaying = !isPlaying;
                if (isPlaying) {
                    playPauseButton.setImageResource(R.drawable.button_pause_outline);
                } else {
                    playPauseButton.setImageResource(R.drawable.button_play_outline);
                }
            }
        });

        final WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenHeight = size.y;
        // Starts the polling chain on the next message-loop pass rather than synchronously inside
        // init.
        handler.post(updateRunnable);
    }

    /**
     * Reads state from the service and redraws the icon, time text and bar; with no service it
     * shows an empty, paused state.
     */
    public void updatePlaybackState() {
        long time = 0;
        int duration = 0;
        int percent = 0;

        ServiceHolder serviceHolder = ((BaseActivity) activity).getServiceHolder();
        if (serviceHolder != null) {
            try {
                this.isPlaying = serviceHolder.isPlaying();
                percent = serviceHolder.getBufferPercent();
                time = serviceHolder.getPosition();
                duration = (int) serviceHolder.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.isPlaying) {
                playPauseButton.setImageResource(R.drawable.button_pause_outline);
            } else {
                playPauseButton.setImageResource(R.drawable.button_play_outline);
            }

            timeView.setText(MiscUtils.formatTime(time));

            // A duration of 0 means no usable length, so the bar gets a range of 0–100 at 0
            // instead of a zero-width range; the time text above still shows the real position.
            if (duration == 0) {
                duration = 100;
                time = 0;
            }

            progressBar.setMax(duration);
            // The range is updated even mid-drag, but the thumb is left where the user holds it.
            if (!isTracking) {
                progressBar.setProgress((int) time);
            }
            if (percent > 0) {
                int intPlayPercent = (int) (0.01f * percent * duration);
            }

        } else {
            // No service: blank time, empty bar and the play icon.
            timeView.setText("");
            progressBar.setProgress(0);
            playPauseButton.setImageResource(R.drawable.button_play_outline);
        }
    }

    /**
     * Shows the current track's title, an "artist - album" subtitle and its art, then refreshes
     * playback state. Example: artist "A", album "" gives "A"; artist "A", album "B" gives "A -
     * B"; both empty gives "".
     */
    public void updateMediaInfo() {
        LogUtil.log(TAG, "updateMediaInfo");
        Track track = PlayOrderHelper.getCurrentTrack(activity);
        if (track != null) {
            Cache cache = CacheIndexHelper.getCache(activity, track.getUri());

            StringBuilder sb = new StringBuilder();
            if (track.getArtist() != null && track.getArtist().length() > 0) {
                sb.append(track.getArtist());
            }
            if (track.getAlbum() != null && track.getAlbum().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(" - ");
                }
                sb.append(track.getAlbum());
            }

            // Text, focus and selection are reset only when the title changes, so repeated calls
            // for the same track leave the title view untouched.
            if (titleView.getText().equals(track.getTitle()) == false) {
                titleView.setText(track.getTitle());
                this.titleView.requestFocus();
                this.titleView.setSelected(true);
            }
            this.subTitleView.setText(sb.toString());
            String albumArtPath = null;
            // Art recorded in the cache index is preferred over the track's own art path.
            if (cache != null) {
                albumArtPath = cache.getAlbumArt();
            } else {
                albumArtPath = track.getAlbumArt();
            }
            albumArtPath = MiscUtils.resolveUri(activity, track.getUri(), albumArtPath);
            if (albumArtPath != null) {
                // The tag holds the last requested art path; setting it before the comparison
                // means a request is recorded even when no load starts.
                String currentUri = (String) this.albumArtView.getTag();
                this.albumArtView.setTag(albumArtPath);
                // An unchanged path skips the reload, so the image does not flash back to the
                // placeholder on every call.
                if (currentUri != null && currentUri.equals(albumArtPath)) {
                    //同じパスであれば処理しない
                } else {
                    // A still-pending load into this view is cancelled so an older request cannot
                    // land after the newer one.
                    ImageLoader.getInstance().cancelDisplayTask(this.albumArtView);
                    ImageLoader.getInstance().displayImage(albumArtPath, this.albumArtView,
                            imageOptions, new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    super.onLoadingStarted(imageUri, view);
                                    // The placeholder shows while the new image loads.
                                    albumArtView.setImageResource(R.drawable.albumart_mp_unknown);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                        View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                }

                            });
                }
            } else {
                // The tag is cleared so that the next real path is never taken for a repeat.
                this.albumArtView.setTag(null);
                this.albumArtView.setImageResource(R.drawable.albumart_mp_unknown);
            }

        } else {
            // No current track: placeholder labels and art.
            titleView.setText(R.string.label_no_set);
            subTitleView.setText(R.string.label_no_set);
            albumArtView.setTag(null);
            albumArtView.setImageResource(R.drawable.albumart_mp_unknown);
        }
        // Runs in every branch, so the bar matches the service right after the metadata changes.
        updatePlaybackState();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Shows a progress report of the service, unless the user is dragging the bar.
     */
    public void updateSeekbarProgress(int duration, int progress) {
        // Example: a report of duration 0 and progress 3000 sets the range to 0–100 at 0, but the
        // time text still shows 3000 formatted; mid-drag the whole report is ignored.
        if (!isTracking) {
            progressBar.setMax(duration > 0 ? duration : 100);
            progressBar.setProgress(duration > 0 ? progress : 0);
            timeView.setText(MiscUtils.formatTime(progress));
        }
    }

    public FloatingActionButton getPlayPauseButton() {
        return playPauseButton;
    }

    /**
     * contains uses equals, so a listener equal to one already added is ignored, as is null.
     */
    public void addTapListener(TapListener tapListener) {
        if (tapListener != null && tapListeners.contains(tapListener) == false) {
            tapListeners.add(tapListener);
        }
    }

    /**
     * Told of taps on the playback bar. Returning false keeps the tap from later listeners.
     */
    public interface TapListener {
        boolean onControlTap(int tapCount);
    }
}
