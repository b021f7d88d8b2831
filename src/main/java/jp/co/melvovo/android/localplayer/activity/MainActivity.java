/*
 * Runs the player's main screen. It starts and binds the media player service, then links the
 * service to the now-playing controller and to the pages through the event bus and a visualizer
 * callback. A three-page pager builds its pages through createPage, and what page 0 shows depends
 * on the drawer's current menu. Pages register as drag and visualizer listeners, and the pager's
 * scroll callbacks and the service callback pass events on to them. Page states saved in
 * onSaveInstanceState under "page.<position>" come back through getPageState after the activity is
 * recreated.
 */
package jp.co.melvovo.android.localplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.core.activity.NavigationActivity;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.albumart.AlbumArtFragment;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveFragment;
import jp.co.melvovo.android.localplayer.fragment.playorder.PlayOrderFragment;
import jp.co.melvovo.android.localplayer.fragment.localfile.LocalFileFragment;
import jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragment;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerServiceVisualizerCallback;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

/**
 * The main screen: the drawer, a pager whose first page lists the selected source, and the
 * now-playing bar.
 */
public class MainActivity extends NavigationActivity {

    /** A page that keeps its state while the pager drops and rebuilds it. */
    public interface SaveStateFragment {
        /**
         * Default: nothing to save. onSaveInstanceState calls this only when canSaveState returns
         * true.
         */
        default Bundle saveState() {
            return null;
        }

        /**
         * Returning true makes onSaveInstanceState store saveState under "page." plus
         * getPagePosition.
         */
        default boolean canSaveState() {
            return false;
        }

        /**
         * This is the suffix of the saved-state key, so two pages that return the same position
         * overwrite each other's bundle in one save.
         */
        int getPagePosition();

        /**
         * Return true to consume the back key; the activity stops at the first fragment that does.
         */
        default boolean onBackPressed() {
            return false;
        }
    }

    /** Told when the user drags the pager, when it settles on a page and when it is idle. */
    public interface ViewPagerDragListener {
        void onDragging();

        /**
         * Receives the newly selected page index, from 0 to 2.
         */
        void onSettling(int position);

        void onPageIdle();
    }

    /** Receives the player's visualizer capture. */
    public interface VisualizerViewListener {
        /**
         * visualizerCallback always passes null for the Visualizer; only the bytes and the
         * sampling rate come from the service.
         */
        void onWaveformCapture(Visualizer visualizer, byte[] waveform, int samplingRate);

        /**
         * Called only when the capture carried FFT bytes.
         */
        void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate);

        void refreshVisualizer();
    }

    /**
     * The action carried by a SelectActionEvent.
     */
    public enum SelectAction {
        REGIST, EDIT
    }

    /** Asks the list page to register or edit the given items. */
    public static class SelectActionEvent {
        public final SelectAction action;
        public final ArrayList<RecyclerItem> items;

        public SelectActionEvent(SelectAction action, ArrayList<RecyclerItem> items) {
            this.action = action;
            this.items = items;
        }
    }

    /**
     * Set in setupViews, so isCurrentPage checks it for null.
     */
    private ViewPager pager;
    /**
     * Both pager callbacks loop over a copy of this list, so a listener can add or remove itself
     * during a callback without a ConcurrentModificationException.
     */
    private final List<ViewPagerDragListener> dragListeners = new ArrayList<>();
    /**
     * Filled through addPageListener; each capture merges these with the application-wide
     * visualizer listeners.
     */
    private final List<VisualizerViewListener> pageListeners = new ArrayList<>();
    /**
     * The bundle given to onCreate. It is null on a fresh start, and getPageState then returns
     * null for every page.
     */
    private Bundle pageStates;
    /**
     * Created with the activity, so it posts to the main thread; the event handlers use it to
     * update views from whichever thread the bus delivers on.
     */
    private final Handler handler = new Handler();

    /**
     * True only when bindService succeeded; onDestroy unbinds only in that case.
     */
    boolean serviceBound;
    /**
     * Created on the first connection and kept on reconnects; until then it is null, and so is the
     * value getServiceHolder returns.
     */
    ServiceHolder serviceHolder;

    /** Hands the service's visualizer captures to the page listeners. */
    private final IMediaPlayerServiceVisualizerCallback.Stub visualizerCallback =
            new IMediaPlayerServiceVisualizerCallback.Stub() {
        @Override
        public void onVisualizerCaptured(byte[] fft, byte[] waveform, int samplingrate) {
            // A fresh copy is made for each capture, so changes to either listener list during
            // delivery do not affect the loop.
            List<VisualizerViewListener> listeners = new ArrayList<>(pageListeners);
            listeners.addAll(MyApplication.getInstance().getVisualizerListeners());
            for (VisualizerViewListener l : listeners) {
                // Each array is delivered only when it is non-null, so a listener may receive one
                // kind of capture without the other.
                if (fft != null) {
                    l.onFftDataCapture(null, fft, samplingrate);
                }
                if (waveform != null) {
                    l.onWaveformCapture(null, waveform, samplingrate);
                }
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be the service's own PlayerBinder, as it is for a service running in
            // this process.
            MediaPlayerService playerService = ((MediaPlayerService.PlayerBinder) service).getService();
            // On a reconnect the existing holder is kept and only its service is swapped, so
            // references already handed out stay usable.
            if (serviceHolder == null) {
                serviceHolder = new ServiceHolder(MainActivity.this, playerService);
            } else {
                serviceHolder.setService(playerService);
            }
            // The holder's stub is registered first, and the holder then takes the stub that
            // MediaControlEvent gives back.
            MediaControlEvent.registerStub(serviceHolder.getServiceStub());
            serviceHolder.setServiceStub(MediaControlEvent.getMediaStub());
            // A failed registration is only logged; the connection still completes and CONNECT is
            // still posted.
            try {
                playerService.registerVisualizerCallback(visualizerCallback, false, true, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Posted sticky, so the bus keeps this as the latest event of its type for later
            // subscribers; this activity's own handler refreshes the media info on CONNECT.
            EventBus.getDefault().postSticky(new ServiceHandleEvent(ServiceHandleEvent.ConnectState.CONNECT));
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // The holder is kept but its stub is reset. The sticky DISCONNECT replaces CONNECT as
            // the latest event of this type.
            serviceHolder.setServiceStub(MediaControlEvent.getMediaStub());
            EventBus.getDefault().postSticky(new ServiceHandleEvent(ServiceHandleEvent.ConnectState.DISCONNECT));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate, so the saved page states are already available to anything
        // the base class runs during creation.
        pageStates = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void setupViews() {
        super.setupViews();

        // The controller must exist before onResume and the event handlers call updateMediaInfo on
        // it.
        mediaController = new ViewMediaController();
        mediaController.init(this);
        // A tap on the now-playing bar turns the pager to the now-playing page.
        mediaController.addTapListener(new ViewMediaController.TapListener() {
            @Override
            public boolean onControlTap(int tapCount) {
                // Page 1 is the now-playing page built by createPage.
                pager.setCurrentItem(1);
                return true;
            }
        });

        // The service is started before it is bound, so it keeps running after onDestroy unbinds;
        // a service that is only bound stops when its last client leaves.
        Intent intent = new Intent(this, MediaPlayerService.class);
        startService(intent);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter looks up an existing fragment for a position in the fragment
        // manager first and calls getItem only when none is found, so changing the menu alone does
        // not rebuild page 0.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return createPage(position);
            }

            @Override
            public int getCount() {
                // Fixed at three pages: the list, now playing and the play order.
                return 3;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                for (ViewPagerDragListener l : new ArrayList<>(dragListeners)) {
                    // SCROLL_STATE_SETTLING is ignored here; settling is reported through
                    // onPageSelected instead.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        l.onDragging();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        l.onPageIdle();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (ViewPagerDragListener l : new ArrayList<>(dragListeners)) {
                    l.onSettling(position);
                }
            }
        });
        // Enables the onEvent handlers below; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Page 1 is the now-playing page and page 2 the play order. The list page (0) shows the
     * source chosen in the drawer; a source whose screen is not part of the app yet shows an
     * empty page.
     */
    Fragment createPage(int position) {
        if (position == 1) return AlbumArtFragment.newInstance(1);
        if (position == 2) return PlayOrderFragment.newInstance(2);
        // For example, menu 5 at position 0 gives BoxFragment. Menu 3, or any value above 8, falls
        // through to an empty Fragment.
        if (settings.getCurrentMenu() == 0) {
            return LocalFileFragment.newInstance(position);
        }
        if (settings.getCurrentMenu() == 1) return PlaylistFragment.newInstance(position);
        if (settings.getCurrentMenu() == 2) return CachelistFragment.newInstance(position);
        if (settings.getCurrentMenu() == 4) return AmpacheFragment.newInstance(position);
        if (settings.getCurrentMenu() == 5) return BoxFragment.newInstance(position);
        if (settings.getCurrentMenu() == 6) return DropboxFragment.newInstance(position);
        if (settings.getCurrentMenu() == 7) return GoogleDriveFragment.newInstance(position);
        if (settings.getCurrentMenu() == 8) return SkyDriveFragment.newInstance(position);
        return new Fragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** The back key is first offered to the list page, which steps back in its own history. */
    @Override
    public void onBackPressed() {
        // Fragments are asked in the manager's list order, and the first one that returns true
        // consumes the key.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof SaveStateFragment && ((SaveStateFragment) f).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mediaController.updateMediaInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each page's bundle is written under "page." plus its position, for example "page.0",
        // which is the key getPageState reads.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof SaveStateFragment && ((SaveStateFragment) f).canSaveState()) {
                SaveStateFragment page = (SaveStateFragment) f;
                outState.putBundle("page." + page.getPagePosition(), page.saveState());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The visualizer callback is removed before unbinding. Any exception there, including one
        // from a holder that never connected, is only logged, so the unbind still runs.
        if (serviceBound) {
            try {
                serviceHolder.getService().unregisterVisualizerCallback(visualizerCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Unregistered before super.onDestroy, so no bus event reaches the destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public ServiceHolder getServiceHolder() {
        return serviceHolder;
    }

    /** The state a page saved before the activity was recreated, or null. */
    public Bundle getPageState(int pagePosition) {
        // Reads the keys written by onSaveInstanceState; page 0 reads "page.0".
        return pageStates != null ? pageStates.getBundle("page." + pagePosition) : null;
    }

    public void addDragListener(ViewPagerDragListener l) {
        dragListeners.add(l);
    }

    public void removeDragListener(ViewPagerDragListener l) {
        dragListeners.remove(l);
    }

    /** A page that also takes the pager's drag callbacks and the visualizer captures. */
    public void addPageListener(VisualizerViewListener l) {
        // A listener that also implements ViewPagerDragListener joins both lists, and
        // removePageListener takes it out of both.
        pageListeners.add(l);
        if (l instanceof ViewPagerDragListener) {
            addDragListener((ViewPagerDragListener) l);
        }
    }

    public void removePageListener(VisualizerViewListener l) {
        pageListeners.remove(l);
        if (l instanceof ViewPagerDragListener) {
            removeDragListener((ViewPagerDragListener) l);
        }
    }

    public boolean isCurrentPage(int pagePosition) {
        // False until setupViews has set the pager.
        return pager != null && pager.getCurrentItem() == pagePosition;
    }

    public void onEvent(ServiceHandleEvent e) {
        if (e.getConnectState() == ServiceHandleEvent.ConnectState.CONNECT) {
            // Only CONNECT refreshes the controller; DISCONNECT is ignored here.
            mediaController.updateMediaInfo();
        }
    }

    public void onEvent(final MediaControlEvent.MediaProgressEvent e) {
        // The bus calls onEvent on the posting thread, so the seekbar update is moved onto the
        // main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.updateSeekbarProgress(e.getDuration(), e.getProgress());
            }
        });
    }

    public void onEvent(MediaControlEvent e) {
        // Only playback state changes and track changes refresh the bar; all other types are
        // ignored.
        switch (e.getType()) {
            case START:
            case STOP:
            case PAUSE:
            case CURRENT_TRACK_CHANGE:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted update may run after finishing has begun; this check skips
                        // the update for a closing screen.
                        if (!isFinishing()) {
                            mediaController.updateMediaInfo();
                        }
                    }
                });
                break;
        }
    }
}
