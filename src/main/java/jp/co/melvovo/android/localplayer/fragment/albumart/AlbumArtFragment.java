/*
 * Drives one page of the player's pager, showing the album art and visualizer, play and seek
 * buttons, mode toggles, time labels, lyrics and a two-tap bookmark capture for the current track.
 * Playback state is read and changed through the activity's ServiceHolder, while play/pause and
 * configuration reloads go to MediaPlayerService as intents. Lifecycle and pager callbacks start
 * and stop the visualizer plugin and call refreshAll, which redraws track info and button states.
 * EventBus progress and connect events and service-state callbacks trigger the same redraws. The
 * fields track, settings, pageNumber and pagePosition are inherited, and recordStart, recordEnd
 * and recordTrack carry a bookmark from the taps to the save dialog's listener.
 */
package jp.co.melvovo.android.localplayer.fragment.albumart;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.io.File;

import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.MainActivity.SaveStateFragment;
import jp.co.melvovo.android.localplayer.activity.MainActivity.ViewPagerDragListener;
import jp.co.melvovo.android.localplayer.activity.MainActivity.VisualizerViewListener;
import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.SearchCoverArt;
import jp.co.melvovo.android.localplayer.api.VisualizerPlugin;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.MyApplication.ServiceStateListener;
import jp.co.melvovo.android.localplayer.core.dialog.BookmarkSaveDialog;
import jp.co.melvovo.android.localplayer.core.dialog.BookmarkSaveDialog.BookmarkSaveDialogListener;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.core.view.RepeatingImageButton;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.view.VisualizerView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.DefaultVisualizerPlugin;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent.MediaProgressEvent;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FFTUtils.FftData;
import jp.co.melvovo.android.localplayer.util.FFTUtils.WaveformData;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class AlbumArtFragment extends BaseFragment implements View.OnClickListener, SaveStateFragment, ViewPagerDragListener, VisualizerViewListener, ServiceStateListener {
    static final String logTag = AlbumArtFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host. It supplies the ServiceHolder, which most methods here check
     * for null before use.
     */
    MainActivity activity;

    /**
     * Bound by the ViewInjector in onCreateView and null until then; updateTrackInfo tests
     * btnRewind to tell whether binding has happened.
     */
    VisualizerView visualizerView;
    RepeatingImageButton btnRewind;
    ImageButton btnPlay;
    RepeatingImageButton btnFastforward;
    TextView textStateShuffle;
    TextView textStateRepeat;
    TextView textStateCrossFade;
    TextView textStateEQ;
    TextView textState3D;
    TextView textStateBASS;
    TextView textStateLyric;
    TextView textStateBookmark;
    TextView textTime;
    TextView textTotalTime;
    ScrollView scrollLyrics;
    TextView textLyrics;
    RelativeLayout textContents;

    /**
     * Created in onCreate and used only by this fragment. It supplies the view placed inside
     * visualizerView and receives album art, lyrics mode, waveform and FFT data, and start/stop
     * calls.
     */
    private VisualizerPlugin visualizerPlugin;
    /**
     * Kept across onCreateView calls, so the layout is inflated and bound only once per fragment
     * instance.
     */
    private View rootView;

    /**
     * True between the first and second bookmark tap. recordStart and recordEnd hold holder
     * positions, or the old track's duration when setTrack closes the span.
     */
    private boolean recording = false;
    long recordStart;
    long recordEnd;
    // The track the bookmark was started on; it stays when the track changes before the end.
    private Track recordTrack;
    private boolean resumed;

    /**
     * Resolved once in onCreate. colorWhite marks an enabled mode, colorGray a disabled one, and
     * colorRed an open bookmark.
     */
    int colorWhite;
    int colorGray;
    int colorRed;

    /**
     * The page position goes into the arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static AlbumArtFragment newInstance(int pagePosition) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", pagePosition);
        AlbumArtFragment fragment = new AlbumArtFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each fragment instance gets its own default plugin, so visualizer state is never shared
        // between pages.
        this.visualizerPlugin = new DefaultVisualizerPlugin();
        colorWhite = getResources().getColor(R.color.siro);
        colorGray = getResources().getColor(R.color.nezumi);
        colorRed = getResources().getColor(R.color.kurenai);
        Log.d("TAG", "AlbumArtFragment onCreate call #" + this.pageNumber);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("TAG", "AlbumArtFragment onAttach call #" + this.pageNumber);
        super.onAttach(activity);
        // A host that is not a MainActivity makes the cast throw, and the exception is rethrown
        // with a message. Both addPageListener and EventBus registration come after the cast, so a
        // failed attach leaves neither in place; onDetach undoes both.
        try {
            this.activity = (MainActivity) activity;
            this.activity.addPageListener(this);
            this.track = PlayOrderHelper.getCurrentTrack(getActivity());
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be of MainActivity class");
        }
        EventBus.getDefault().register(this);
    }

    public int getLayoutId() {
        return R.layout.fragment_albumart;
    }

    @Override
    public void onDetach() {
        Log.d("TAG", "AlbumArtFragment onDetach call #" + this.pageNumber);
        // Undoes both registrations made in onAttach, so a detached fragment gets no pager
        // callbacks and no EventBus events.
        super.onDetach();
        this.activity.removePageListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        Log.d("TAG", "AlbumArtFragment onPause call #" + this.pageNumber);
        super.onPause();
        // Pairs with registerListener in onResume. The visualizer is stopped whether or not the
        // page is visible.
        MyApplication.getInstance().unregisterListener(this);
        this.resumed = false;
        visualizerPlugin.stop();
    }

    @Override
    public void onResume() {
        Log.d("TAG", "AlbumArtFragment onResume call #" + this.pageNumber);
        super.onResume();
        MyApplication.getInstance().registerListener(this);
        // The track is read again on every resume, so a track change made while paused is picked
        // up before refreshAll.
        this.track = PlayOrderHelper.getCurrentTrack(getActivity());
        this.resumed = true;
        // Off-screen pages keep the visualizer stopped until onSettling starts it.
        if(isPageVisible()) {
            refreshAll();
            visualizerPlugin.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("TAG", "AlbumArtFragment onDestroy call #" + this.pageNumber);
        super.onDestroy();
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_albumart);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onCreateView runs again whenever the pager recreates this page's view. The cached
        // rootView skips inflation, binding and listener setup; only updateLayout at the end runs
        // again.
        if(rootView != null) {
            // A view the fragment manager already removed has no parent to leave.
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        } else {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(getLayoutId(), container, false);
            ButterKnife.inject(this, rootView);
            Log.d("TAG", "AlbumArtFragment onCreateView #" + this.pageNumber);
            // Each time the root view is attached to a window, the track info is reloaded, even
            // when the page returns without onResume.
            rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    Log.d("TAG", "AlbumArtFragment attached #" + pageNumber);
                    updateTrackInfo();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Log.d("TAG", "AlbumArtFragment detached #" + pageNumber);
                }
            });

            // A long press on the visualizer container is passed on to the plugin.
            this.visualizerView.setLongPressListener(new Runnable() {
                @Override
                public void run() {
                    visualizerPlugin.onLongPress();
                }
            });

            // The plugin's own view replaces whatever the layout put inside visualizerView.
            View vizView = visualizerPlugin.createView(inflater, this.visualizerView);
            this.visualizerView.removeAllViews();
            this.visualizerView.addView(vizView);

            textStateShuffle.setOnClickListener(this);
            btnPlay.setOnClickListener(this);
            textStateRepeat.setOnClickListener(this);
            textStateCrossFade.setOnClickListener(this);

            textStateEQ.setOnClickListener(this);
            textState3D.setOnClickListener(this);
            textStateBASS.setOnClickListener(this);

            textStateLyric.setOnClickListener(this);

            textStateBookmark.setOnClickListener(this);

            // Each repeat while rewind is held seeks backwards by a step that grows with repcnt.
            // No seek is made without a track or with a duration of 0 or less. Any exception from
            // the holder is logged and that step is skipped.
            this.btnRewind.setRepeatListener(new RepeatingImageButton.RepeatListener() {
                @Override
                public void onRepeat(View v, long howlong, int repcnt) {
                    int pos = 0;
                    long duration = 0;

                    if(track != null) {
                        duration = track.getDuration();
                    }
                    // repcnt*500 below 7000 (repcnt 0 to 13) steps 5000, below 30000 (14 to 59)
                    // steps 10000, and from there 20000. For example, repcnt 20 steps 10000.
                    if(repcnt*500 < 7000) {
                        pos = 5000;
                    } else if(repcnt*500 < 30000) {
                        pos = 10000;
                    } else {
                        pos = 20000;
                    }

                    if(duration > 0) {
                        ServiceHolder holder = activity.getServiceHolder();
                        try {
                            long now = holder.getPosition();
                            // The target is clamped at 0. For example, position 8000 with a 10000
                            // step seeks to 0.
                            if(now - pos > 0) {
                                holder.seekTo((int) (now - pos));

                            } else {
                                holder.seekTo(0);
                            }
                            updateTimeLabels();
                        } catch (Exception e) {
                            Log.w(logTag, "Failed to skip", e);
                        }
                    }
                }
            }, 500);
            // Uses the same step tiers as rewind, but moves forward and clamps at the Track's
            // duration. For example, a 5000 step from 178000 in a 180000 track seeks to 180000.
            this.btnFastforward.setRepeatListener(new RepeatingImageButton.RepeatListener() {
                @Override
                public void onRepeat(View v, long howlong, int repcnt) {
                    long duration = 0;
                    int pos = 0;
                    if(track != null) {
                        duration = track.getDuration();
                    }
                    if(repcnt*500 < 7000) {
                        pos = 5000;
                    } else if(repcnt*500 < 30000) {
                        pos = 10000;
                    } else {
                        pos = 20000;
                    }
                    if(duration > 0) {
                        ServiceHolder holder = activity.getServiceHolder();
                        try {
                            long now = holder.getPosition();
                            if(now + pos < duration) {
                                holder.seekTo((int) (now + pos));
                            } else {
                                holder.seekTo((int) duration);
                            }
                            updateTimeLabels();
                        } catch (Exception e) {
                            Log.w(logTag, "Failed to skip", e);
                        }
                    }
                }
            }, 500);
        }
        updateLayout();

        return rootView;
    }

    /**
     * Every click listener set in onCreateView points here; the branch is chosen by the tapped
     * view's id.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.btnPlay) {
            sendAnalyticsEvent("albumart.fragment", "play", "click");
            // 再生
            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            intent.setAction("playpause");
            getActivity().startService(intent);
        } else if(v.getId() == R.id.textStateRepeat) {
            sendAnalyticsEvent("albumart.fragment", "repeat", "click");
            // リピートモード切り替え
            ServiceHolder holder = activity.getServiceHolder();
            if(holder != null) {
                try {
                    // Repeat mode cycles 0, 1, 2, then back to 0: mode 2 gives next 3, which wraps
                    // to 0. updateStateButtons then redraws the label.
                    int repeatmode = holder.getRepeatMode();
                    int next = repeatmode+1;
                    holder.setRepeatMode(next > 2 ? 0 : next);
                    updateStateButtons();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(v.getId() == R.id.textStateShuffle) {
            sendAnalyticsEvent("albumart.fragment", "shuffle", "click");
            // シャッフル
            ServiceHolder holder = activity.getServiceHolder();
            if(holder != null) {
                try {
                    // The new shuffle value is the negation of what the holder reported just
                    // before; updateStateButtons then reads it back for the label color.
                    holder.setShuffle(!holder.isShuffle());
                    updateStateButtons();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(v.getId() == R.id.textStateBookmark) {
            // The first tap stores the start position and starts playback if paused. The second
            // tap stores the end, pauses if playing and opens the save dialog. If the holder call
            // fails, position stays 0. Before the service is connected a tap does nothing.
            sendAnalyticsEvent("albumart.fragment", "record", "click");
            // ブックマーク登録

            long position = 0;
            boolean isPlaying = false;
            ServiceHolder holder = activity.getServiceHolder();
            if (holder == null) {
                return;
            }
            try {
                position = holder.getPosition();
                isPlaying = holder.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if(!recording)
            {
                recordStart = position;
                recordTrack = track;

                Log.d(logTag, "Recording start: " + MiscUtils.formatDurationMillis(recordStart));
                if (!isPlaying) {
                    Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                    intent.setAction("playpause");
                    getActivity().startService(intent);
                }
                recording = true;
            } else {
                // An end before the start reverses the span. Start 30000 and end tap at 20000 give
                // recordEnd 30000, equal to recordStart, so recordStart becomes 20000 and the span
                // is 20000 to 30000. An end at 45000 keeps 30000 to 45000, and an end at exactly
                // 30000 gives a zero-length span.
                recordEnd = position < recordStart ? recordStart : position;

                recordStart = recordEnd != recordStart ? recordStart: position;

                Log.d(logTag, String.format("Recording end: %s - %s", MiscUtils.formatDurationMillis(recordStart), MiscUtils.formatDurationMillis(recordEnd)));

                if (isPlaying) {
                    Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                    intent.setAction("playpause");
                    getActivity().startService(intent);
                }
                recording = false;

                // ダイアログ生成
                BookmarkSaveDialog df = new BookmarkSaveDialog();
                // The listener reads recordStart, recordEnd and recordTrack when Save is pressed,
                // not when the dialog is shown.
                df.setListener(bookmarkListener);
                df.show(getActivity().getSupportFragmentManager(), "BookmarkSaveDialog");
            }
            updateStateButtons();
        } else if(v.getId() == R.id.textStateEQ) {
            // The effect ids are 1 for EQ, 3 for 3D and 2 for BASS. updateStateButtons reads the
            // same ids to color these labels.
            toggleEqualizer(1);
        } else if(v.getId() == R.id.textState3D) {
            toggleEqualizer(3);
        } else if(v.getId() == R.id.textStateBASS) {
            toggleEqualizer(2);
        } else if(v.getId() == R.id.textStateCrossFade) {
            // Crossfade is kept in settings rather than in the holder; the reload.configuration
            // intent asks the service to read the settings again.
            this.settings.setCrossFade(!this.settings.isCrossFade());
            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            intent.setAction("reload.configuration");
            getActivity().startService(intent);
        } else if(v.getId() == R.id.textStateLyric) {
            // The layout changes before the labels are recolored. The toast appears when lyrics
            // are now shown but updateLayout's call to updateTrackInfo left the lyrics text empty,
            // which includes the case of no track.
            this.settings.setShowLyrics(!this.settings.isShowLyrics());
            updateLayout();
            updateStateButtons();
            if(this.settings.isShowLyrics() && textLyrics.getText().length() == 0) {
                Toast.makeText(getActivity(), R.string.toast_no_lyrics, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Switch equalizers
    private void toggleEqualizer(int type) {
        ServiceHolder holder = activity.getServiceHolder();
        if(holder != null) {
            try {
                boolean isEnable = holder.isEffectEnabled(type);
                // The return of setEffectEnabled is taken as the resulting state. Getting back the
                // old value means the switch did not take, so a toast shows and nothing is saved;
                // otherwise saveEffects(0) stores the effects and the labels are redrawn. Any
                // exception from the holder is printed and ignored.
                if (holder.setEffectEnabled(type, !isEnable) == isEnable) {
                    Toast.makeText(getActivity(), R.string.msg_equalizer_enable_failed, Toast.LENGTH_SHORT).show();
                } else {
                    holder.saveEffects(0);
                    updateStateButtons();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added earlier to the menu, so only the album-art menu's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.albumart_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tag_search) {
            sendAnalyticsEvent("albumart.fragment", "tagsearch", "click");
            if(track != null) {
                // The search is run for the current track's id alone, wrapped in a one-element
                // array.
                new SearchCoverArt(getActivity(), new Integer[]{(int) track.getId()}) {
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        // A result above 0 counts as success; 0 or less shows the search error
                        // toast.
                        if (result > 0) {
                            // The art found is stored on the track's row: read it again.
                            track = PlayOrderHelper.getTrack(getActivity(), track.getId());
                            updateAlbumArt();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_searching_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
            // Both menu items return true even when there is no track, so the selection is
            // consumed either way.
            return true;
        } else if (id == R.id.action_tag_edit) {
            sendAnalyticsEvent("albumart.fragment", "tagedit", "click");
            if(track != null) {
                Intent intent = new Intent(getActivity(), EditTagActivity.class);
                // The tag editor receives the track's uri as a one-element array.
                intent.putExtra("key.target.uris", new String[]{track.getUri()});
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDragging() {
        LogUtil.d(logTag, "onPageDrag #" + this.pageNumber);
    }

    /**
     * The pager passes the settled position as state. Only the fragment whose pagePosition matches
     * refreshes, starts its visualizer and shows its controls; other pages stop theirs in
     * onPageIdle.
     */
    @Override
    public void onSettling(int state) {
        LogUtil.d(logTag, "onPageSelected #" + this.pageNumber + ": " + state);
        if(state == pagePosition) {
            refreshAll();
            visualizerPlugin.start();
            setControlsVisible(true);
        }
    }

    /**
     * Nothing is stored for this page: saveState returns null and canSaveState returns false.
     */
    @Override
    public Bundle saveState() {
        return null;
    }

    @Override
    public int getPagePosition() {
        return this.pagePosition;
    }

    /**
     * The visualizer is stopped only once the pager is idle and this page isn't visible; the
     * visible page is started in onSettling.
     */
    @Override
    public void onPageIdle() {
        LogUtil.d(logTag, "onPageIdle #" + this.pageNumber);
        if(!isPageVisible()) {
            visualizerPlugin.stop();
        }
    }

    @Override
    public boolean canSaveState() {
        return false;
    }

    /**
     * Raw capture bytes are wrapped together with the sampling rate and handed to the plugin. The
     * null check covers captures that arrive before onCreate has created the plugin.
     */
    @Override
    public void onWaveformCapture(Visualizer visualizer, byte[] waveform, int sampling) {
        if(this.visualizerPlugin != null) {
            WaveformData data = new WaveformData(waveform, sampling);
            visualizerPlugin.updateWaveform(data);
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int sampling) {
        if(this.visualizerPlugin != null) {
            FftData data = new FftData(fft, sampling);
            visualizerPlugin.updateFft(data);
        }
    }

    @Override
    public void onRelease() {

    }

    /**
     * A null argument falls back to the stored current track. In either case the Track is read
     * again by id, so this.track reflects the stored row rather than the caller's object.
     */
    @Override
    public void setTrack(Track track) {
        if(track == null) {
            track = PlayOrderHelper.getCurrentTrack(getActivity());
        }

        Track oldTrack = this.track;
        if(track != null)
        {
            this.track = PlayOrderHelper.getTrack(getActivity(), track.getId());
        } else {
            this.track = null;
        }

        // A bookmark still open when the track changes is closed at the old track's full duration,
        // or at its start when it began with no track. Playback is toggled and the save dialog is
        // shown, as on a second bookmark tap; a change while the screen is stopped shows it on
        // return.
        if(this.recording) {
            recordEnd = oldTrack != null ? oldTrack.getDuration() : recordStart;
            Log.d(logTag, String.format("Recording end: %s - %s", MiscUtils.formatDurationMillis(recordStart), MiscUtils.formatDurationMillis(recordEnd)));

            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            intent.setAction("playpause");
            getActivity().startService(intent);
            recording = false;

            // ダイアログ生成
            BookmarkSaveDialog df = new BookmarkSaveDialog();
            df.setListener(bookmarkListener);
            getFragmentManager().beginTransaction().add(df, "BookmarkSaveDialog").commitAllowingStateLoss();
        }
        // refreshAll runs whether or not a bookmark was closed.
        refreshAll();
    }

    @Override
    public void onServiceStateChanged() {
        this.updateStateButtons();
    }

    /**
     * EventBus delivers this between registration in onAttach and removal in onDetach. Only the
     * CONNECT state triggers refreshAll; other states are ignored.
     */
    public void onEvent(ServiceHandleEvent event) {
        if(event.getConnectState() == ServiceHandleEvent.ConnectState.CONNECT) {
            refreshAll();
        }
    }

    /**
     * Places the time labels in one of two arrangements and then reloads track info, so lyrics are
     * loaded as soon as they are enabled.
     */
    private void updateLayout() {
        // The dp values are converted to pixels by screen density; for example, at density 2.0,
        // 12dp becomes 24 px.
        int offset12dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int offset15dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        // With lyrics shown, both time labels sit at 16sp on either side of R.id.include, aligned
        // to its bottom, with 12dp side margins and 15dp bottom margins. Total time is white.
        if(settings.isShowLyrics()) {
            scrollLyrics.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.include);
            params.addRule(RelativeLayout.LEFT_OF, R.id.include);
            params.rightMargin += offset12dp;
            params.bottomMargin = offset15dp;
            textTime.setLayoutParams(params);
            textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textTime.setGravity(Gravity.CENTER_VERTICAL);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.include);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.include);
            params.leftMargin += offset12dp;
            params.bottomMargin = offset15dp;
            textTotalTime.setLayoutParams(params);
            textTotalTime.setTextColor(colorWhite);
            textTotalTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textTotalTime.setGravity(Gravity.CENTER_VERTICAL);

            textContents.requestLayout();
            visualizerPlugin.setLyricsMode(true);
        } else {
            scrollLyrics.setVisibility(View.GONE);

            // Without lyrics, time is centered at 40sp, and total time sits gray at 20sp below it.
            // Each label is shifted by a negative 12dp margin on one side.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            params.rightMargin -= offset12dp;
            textTime.setGravity(0);
            textTime.setLayoutParams(params);
            textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            params.addRule(RelativeLayout.BELOW, R.id.textTime);
            params.leftMargin -= offset12dp;
            textTotalTime.setGravity(0);
            textTotalTime.setLayoutParams(params);
            textTotalTime.setTextColor(colorGray);
            textTotalTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            textContents.requestLayout();
            visualizerPlugin.setLyricsMode(false);
        }
        updateTrackInfo();
    }

    private void refreshAll() {
        updateTrackInfo();
        updateStateButtons();
    }

    /**
     * Nothing is touched unless the activity is set and the views are bound. Lyrics are looked up
     * once per Track, first on the object, then in the cache index, then in the media file. A
     * stored empty string means none were found, so later calls skip the lookup. Only a non-empty
     * result read from the file is written to the cache.
     */
    final void updateTrackInfo() {
        if(activity != null && btnRewind != null) {
            int duration = 0;
            Track track = this.track;
            if(track != null) {
                duration = (int) track.getDuration();

                if(settings.isShowLyrics()) {
                    if(track.getLyrics() == null) {
                        String lyric = CacheIndexHelper.getLyrics(getActivity(), track.getUri());
                        if (lyric != null) {
                            track.setLyrics(lyric);
                        } else {
                            File file = Environments.getMediaFile(getActivity(), track.getUri());
                            if (file != null && file.exists()) {
                                lyric = MediaUtils.loadLyrics(file.getPath());
                                track.setLyrics(lyric != null ? lyric : "");
                                if (!MiscUtils.isEmpty(lyric)) {
                                    CacheIndexHelper.saveLyrics(getActivity(), track.getUri(), track.getLyrics());
                                }
                            } else {
                                track.setLyrics("");
                            }
                        }
                    }
                    textLyrics.setText(track.getLyrics());
                } else {
                    textLyrics.setText("");
                }

            } else {
                // With no track, the times and lyrics are cleared and the play icon is reset. With
                // a track, the times are left to updateTimeLabels.
                textTime.setText("");
                textTotalTime.setText("");
                textLyrics.setText("");

                btnPlay.setImageResource(R.drawable.button_play_dark);
            }

            // The art is updated in both cases, so with no track the plugin receives an empty url.
            updateAlbumArt();
        }
    }

    /**
     * Lyrics, crossfade and bookmark colors come from fields and settings, so they update even
     * without a holder. Play, shuffle, repeat, effects and times need one. All holder reads share
     * one try block: a failure midway leaves the remaining values at false or 0, which shows as
     * gray shuffle, the play icon and gray REP, and skips the remaining effect colors.
     */
    private void updateStateButtons() {
        if(getView() != null) {

            textStateLyric.setTextColor(this.settings.isShowLyrics() ? colorWhite : colorGray);
            textStateCrossFade.setTextColor(this.settings.isCrossFade() ? colorWhite : colorGray);

            if(recording) {
                textStateBookmark.setTextColor(colorRed);
            } else {
                textStateBookmark.setTextColor(colorGray);
            }

            boolean playing = false;
            boolean shuffle = false;
            int repeat = 0;

            ServiceHolder holder = activity.getServiceHolder();
            if (holder != null) {
                try {
                    playing = holder.isPlaying();
                    repeat = holder.getRepeatMode();
                    shuffle = holder.isShuffle();

                    // These are the same effect ids that toggleEqualizer switches.
                    textStateEQ.setTextColor(activity.getServiceHolder().isEffectEnabled(1) ? colorWhite : colorGray);
                    textState3D.setTextColor(activity.getServiceHolder().isEffectEnabled(3) ? colorWhite : colorGray);
                    textStateBASS.setTextColor(activity.getServiceHolder().isEffectEnabled(2) ? colorWhite : colorGray);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                textStateShuffle.setTextColor(shuffle ? colorWhite : colorGray);
                if(playing) {
                    btnPlay.setImageResource(R.drawable.button_pause_dark);
                } else {
                    btnPlay.setImageResource(R.drawable.button_play_dark);
                }
                TextView repeatState = (TextView) rootView.findViewById(R.id.textStateRepeat);
                // Mode 0 shows gray REP, 1 shows white REP1 and 2 shows white REP; any other value
                // leaves the label as it was.
                if(repeat == 0) {
                    repeatState.setText("REP");
                    repeatState.setTextColor(colorGray);
                } else if(repeat == 1) {
                    repeatState.setText("REP1");
                    repeatState.setTextColor(colorWhite);
                } else if(repeat == 2) {
                    repeatState.setText("REP");
                    repeatState.setTextColor(colorWhite);
                }

                // 再生時間の更新
                updateTimeLabels();
            }
        }
    }

    /**
     * Update time labels
     */
    final void updateTimeLabels() {
        // Fills this.track if it is empty. The duration starts as the Track's and is replaced by
        // the holder's. A holder failure before that point leaves position 0 with the Track's
        // duration. This runs on each seek step, on each state redraw and on each progress message
        // while the page is visible.
        ServiceHolder holder = activity.getServiceHolder();
        if (holder != null) {
            long current = 0;
            long duration = 0;
            if(track == null) {
                track = PlayOrderHelper.getCurrentTrack(getActivity());
            }
            if(track != null) {
                duration = track.getDuration();
            }
            try {
                current = holder.getPosition();
                holder.getStatus();
                duration = (int) holder.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }

            textTime.setText(MiscUtils.formatTimeOrZero(current));
            textTotalTime.setText(MiscUtils.formatTime(duration));
        }
    }

    /**
     * Returns early until attached. The url is resolved from the track's uri and its album-art
     * value.
     */
    final void updateAlbumArt() {
        if (activity == null) return;
        String url = "";
        if(track != null) {
            url = MiscUtils.resolveUri(getActivity(), track.getUri(), track.getAlbumArt());
        }
        visualizerPlugin.setAlbumArt(url);
    }

    /**
     * onSave writes the bookmark against recordTrack, the track current at the first tap, not the
     * track playing now. f_position is recordStart and f_duration is recordEnd - recordStart; for
     * example, the span 20000 to 30000 stores 20000 and 10000. With no recordTrack nothing is
     * inserted and the dialog is not dismissed.
     */
    private BookmarkSaveDialogListener bookmarkListener = new BookmarkSaveDialogListener() {
        @Override
        public void onSave(DialogFragment dialog) {
            String title = ((BookmarkSaveDialog)dialog).getTitle();
            Log.d(logTag, String.format(getString(R.string.bookmark_saved_toast), title, MiscUtils.formatDurationMillis(recordStart), MiscUtils.formatDurationMillis(recordEnd)));

            Track track = recordTrack;
            if (track == null) {
                Log.e(logTag, "Failed to save bookmark: mCurrentTrack is null");
                return;
            }

            ContentValues values = new ContentValues();

            values.put("f_uri", track.getUri());
            values.put("f_title", title);
            values.put("f_orig_title", track.getTitle());
            values.put("f_artist", track.getArtist());
            values.put("f_album", track.getAlbum());
            values.put("f_albumart", track.getAlbumArt());
            values.put("f_position", recordStart);
            values.put("f_duration", recordEnd - recordStart);
            values.put("f_mime", track.getMimeType());

            // The row is inserted through the content provider's bookmark uri; the toast and the
            // dismiss follow the insert.
            getActivity().getContentResolver().insert(PlaylistContentProvider.bookmarkUri, values);
            Toast.makeText(getActivity().getApplicationContext(), String.format(getString(R.string.bookmark_saved_toast), ((BookmarkSaveDialog) dialog).getTitle(), MiscUtils.formatTime(recordStart), MiscUtils.formatTime(recordEnd)), Toast.LENGTH_SHORT).show();
            dialog.getDialog().dismiss();
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.getDialog().cancel();
        }
    };

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that built the
     * fragment. Message 100 redraws the time labels only while the fragment is attached and the
     * page is visible.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 100) {
                if(activity != null && isPageVisible()) {
                    updateTimeLabels();
                }
            }
        }
    };

    /**
     * Each MediaProgressEvent becomes a handler message rather than a direct update, so the label
     * work runs on the handler's thread.
     */
    public void onEvent(MediaProgressEvent event) {
        progressHandler.sendEmptyMessage(100);
    }
}
