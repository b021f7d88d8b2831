/*
 * Provides shared behaviour for the player's page fragments: it follows the current track, shows
 * or hides the play/pause button of the host's media controller, feeds visualizer FFT data to an
 * optional bar view, and wraps a loader keyed by the fragment id. Media control events enter
 * through onEvent, become handler messages, and are applied on the handler's looper, where
 * setTrack and setControlsVisible update the shared track and view fields. Loader use goes through
 * ensureLoaded, reloadIfStale and releaseLoader, which share the loaderStarted flag and
 * lastLoadTime. Saved state, drag listeners and page visibility are delegated to the host when it
 * is a MainActivity.
 */
package jp.co.melvovo.android.localplayer.core.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.MainActivity.ViewPagerDragListener;
import jp.co.melvovo.android.localplayer.activity.MainActivity.VisualizerViewListener;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.MyApplication.TrackerName;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.core.view.ObservableScrollViewCallbacks;
import jp.co.melvovo.android.localplayer.core.view.ScrollState;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.util.FFTUtils.FftData;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Subclasses that call the loader helpers must also implement LoaderManager.LoaderCallbacks,
 * because initLoader and restartLoader cast this to that interface.
 */
public abstract class BaseFragment extends Fragment implements
        VisualizerViewListener, ObservableScrollViewCallbacks {
    private static final String TAG = BaseFragment.class.getSimpleName();
    private ProgressDialog progressDialog;
    protected ViewMediaController mediaController;
    public int pagePosition;
    public int pageNumber;
    /**
     * Fallback bundle that takeSavedState hands back once when MainActivity keeps no state for
     * this page.
     */
    private Bundle savedState;
    public Setting settings;
    /**
     * Current track as last accepted by setTrack; null when no track is current.
     */
    public Track track;
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment; codes 101 to 103 come from onEvent and from
     * FolderSelectionFragment.onResume.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 100:
                LogUtil.debug(TAG, "REQ #" + pageNumber + "/" + msg.what);
                break;
            // Cases 102 and 103 have no break, so a track change also redraws the list, and both
            // then reach the visibility update under 101.
            case 102:
                // A track change carries the new current track; the button then follows it.
                setTrack(msg.obj instanceof Track ? (Track) msg.obj : null);
            case 103:
                // A play state or rating change redraws the list.
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            // The play/pause button is shown while a track is current and hidden otherwise;
            // without a media controller nothing changes.
            case 101:
                if (track != null && mediaController != null) {
                    setControlsVisible(true);
                } else if (mediaController != null) {
                    setControlsVisible(false);
                }
                LogUtil.debug(TAG, "REQ #" + pageNumber + "/" + msg.what);
                break;
            }
        };
    };
    public AbsListView listView;
    public ObservableRecyclerView recyclerView;
    public BarVisualizationView visualizationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (getArguments() != null
                && getArguments().containsKey("ARG_PAGE_POSITION")) {
            pagePosition = getArguments().getInt("ARG_PAGE_POSITION");
            // Integer division groups positions in threes: position 7 gives 7 / 3 + 1 = 3, and
            // positions 0 to 2 give 1.
            pageNumber = (pagePosition / 3 + 1);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller is taken only from a BaseActivity host; the subclass must have set
        // listView or recyclerView by now for the button to attach, and listView wins if both are
        // set.
        if (getActivity() instanceof BaseActivity) {
            mediaController = ((BaseActivity) getActivity()).getViewMediaController();
            if(mediaController != null) {
                if(listView != null) {
                    mediaController.getPlayPauseButton().attachToListView(listView);
                } else if(recyclerView != null) {
                    mediaController.getPlayPauseButton().attachToRecyclerView(recyclerView);
                }
            }
        }
        // Passing null makes setTrack look up the play order's current track, so track is filled
        // from the start.
        setTrack(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Settings exist only from attachment on; before that the field is null.
        settings = new Setting(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        sendAnalyticsEvent("fragment", "start", getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        sendAnalyticsEvent("fragment", "stop", getClass().getSimpleName());
        super.onStop();
    }

    public void initLoader() {
        // The fragment's own id is the loader id, so each fragment keeps a separate loader.
        getLoaderManager().initLoader(this.getId(), null, (LoaderManager.LoaderCallbacks) this);
    }

    public void restartLoader() {
        getLoaderManager().restartLoader(this.getId(), null, (LoaderManager.LoaderCallbacks) this);
    }

    public void destroyLoader() {
        getLoaderManager().destroyLoader(this.getId());
    }

    private boolean loaderStarted = false;
    /**
     * Time in milliseconds of the last ensureLoaded or reloadIfStale call, compared by
     * reloadIfStale.
     */
    private long lastLoadTime = 0;

    /**
     * The loader is initialised once per instance, and again after releaseLoader, which clears
     * loaderStarted.
     */
    public final void ensureLoaded() {
        try {
            if (!loaderStarted) {
                initLoader();
                loaderStarted = true;
            }
        } finally {
            // The timestamp is set even if initLoader throws, so a reloadIfStale within the next
            // 100 ms is still skipped.
            lastLoadTime = System.currentTimeMillis();
        }
    }

    // Restarts the loader unless it was touched within the last 100 ms.
    public final void reloadIfStale() {
        long now = System.currentTimeMillis();
        try {
            // Example: ensureLoaded at 1000 ms and a reload at 1050 ms gives 50, not above 100, so
            // no restart; a reload at 1200 ms restarts. Either way the time moves to now.
            if ((now - lastLoadTime) > 100) {
                restartLoader();
            }
        } finally {
            lastLoadTime = now;
        }
    }

    public final void releaseLoader() {
        destroyLoader();
        loaderStarted = false;
    }

    public Track getTrack() {
        return track;
    }

    /**
     * Requires a non-null mediaController; the handler checks it before calling.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {
            mediaController.getPlayPauseButton().show(true);
        } else {
            mediaController.getPlayPauseButton().hide(true);
        }
    }

    @Override
    public void onWaveformCapture(Visualizer visualizer, byte[] bytes,
            int samplingRate) {
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
            int samplingRate) {
        // Nothing is drawn until setVisualizationView supplies a view, and setTrack drops that
        // view on each track change.
        if (visualizationView != null) {
            FftData fftData = new FftData(bytes, samplingRate);
            visualizationView.update(fftData, null);
        }
    }

    @Override
    public void refreshVisualizer() {
        // Only the page currently shown in MainActivity refreshes; in any other host isPageVisible
        // is false.
        if(isPageVisible() && visualizationView != null) {
            visualizationView.refresh();
        }
    }

    public void setTrack(Track tr) {
        // A null argument is resolved to the play order's current track, which may itself be null.
        if(tr == null) {
            tr = PlayOrderHelper.getCurrentTrack(getActivity());
        }

        // Losing a held track clears track and view and calls onTrackCleared; a track with a
        // different id replaces the old one and drops the view; the same id changes nothing; null
        // with no track held only sets the view to null.
        if (tr == null && track != null) {
            track = null;
            visualizationView = null;
            onTrackCleared();
        } else if (track == null || track.getId() != tr.getId()) {
            track = tr;
            visualizationView = null;
        }
    }

    /**
     * Hook for subclasses, called only when a held track becomes none; empty here.
     */
    public void onTrackCleared() {
    }

    public void onEvent(MediaControlEvent event) {
        // Turns each listed event type into a handler message so the UI work runs on the handler's
        // looper; types not listed are ignored.
        switch (event.getType()) {
        case START:
        case STOP:
        case PAUSE:
            LogUtil.debug(TAG, "onPlayStateChange #" + pageNumber);
            handler.sendMessage(handler.obtainMessage(103, event.getValue()));
            break;
        case CURRENT_TRACK_CHANGE:
            Log.d(TAG, "onTrackChanged #" + pageNumber);
            handler.sendMessage(handler.obtainMessage(102, event.getValue()));
            break;
        case PREPARED:
        case BUFFRING:
            handler.sendEmptyMessage(101);
            break;
        }
    }

    public void setVisualizationView(
            BarVisualizationView visualizationView) {
        this.visualizationView = visualizationView;
    }

    public void showProgress() {
        // Any shown dialog is dismissed first, so at most one is tracked; the new one cannot be
        // cancelled by the user and stays until hideProgress.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public String getAppName(Context cxt) {
        return cxt.getString(R.string.app_name);
    }

    private Tracker getTracker() {
        // Needs an attached activity whose application object is a MyApplication.
        return ((MyApplication) getActivity().getApplicationContext())
                .getTracker(TrackerName.APP_TRACKER);
    }

    public void sendAnalyticsEvent(String category, String action, String label) {
        // The tracker is fetched again to send; the event is skipped when it is null.
        if (getTracker() != null) {
            getTracker().send(
                    new HitBuilders.EventBuilder().setCategory(category)
                            .setAction(action).setLabel(label).build());
        }
    }

    public Toolbar getToolbar() {
        // Casts the host to BaseActivity; returns null when detached.
        return getActivity() != null ? ((BaseActivity) getActivity())
                .getToolbar() : null;
    }

    public View getContainerView() {
        return getActivity() != null ? ((BaseActivity) getActivity())
                .getHeader() : null;
    }

    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Falls back to the activity's action mode when the host has no toolbar.
        return getToolbar() != null ? getToolbar().startActionMode(callback)
                : getActivity().startActionMode(callback);
    }

    public void restartApp() {
        // Sets an OK result carrying this action for whoever started the host activity, then
        // finishes it.
        Intent intent = new Intent();
        intent.setAction("actoin.restart");
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    public boolean isMainActivity() {
        return (getActivity() instanceof MainActivity);
    }

    // Prefers the state kept by MainActivity for this page, else the locally stored one.
    public Bundle takeSavedState() {
        // Example: in MainActivity with a stored page state, that bundle is returned and the local
        // one kept; otherwise the local bundle is returned and cleared, so a second call yields
        // null.
        Bundle savedState;
        if (isMainActivity()) {
            savedState = ((MainActivity) getActivity()).getPageState(pagePosition);
            if (savedState == null) {
                savedState = this.savedState;
                this.savedState = null;
            }
        } else {
            savedState = this.savedState;
            this.savedState = null;
        }
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public int getPagePosition() {
        return pagePosition;
    }

    public void addDragListener(ViewPagerDragListener l) {
        if (isMainActivity()) {
            ((MainActivity) getActivity()).addDragListener(l);
        }
    }

    public void removeDragListener(ViewPagerDragListener l) {
        if (isMainActivity()) {
            ((MainActivity) getActivity()).removeDragListener(l);
        }
    }

    public boolean isPageVisible() {
        // False outside MainActivity, so pages hosted elsewhere never count as visible.
        return isMainActivity() ? ((MainActivity) getActivity())
                .isCurrentPage(pagePosition) : false;
    }

    public boolean handleBack() {
        return false;
    }

    public View createHeaderPadding(LayoutInflater inflater) {
        // Padding is made only when the host has a header view; otherwise null is returned.
        if(getContainerView() != null) {
            return inflater.inflate(R.layout.header_padding, null);
        }
        return null;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
        // The scroll callbacks here only log; subclasses override them to react.
        LogUtil.debug(TAG, String.format("onScrollChanged %d %b %b", scrollY, firstScroll, dragging));
    }

    @Override
    public void onDownMotionEvent() {
        LogUtil.debug(TAG, "onDownMotionEvent");
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        LogUtil.debug(TAG, "onUpOrCancelMotionEvent");
    }
}
