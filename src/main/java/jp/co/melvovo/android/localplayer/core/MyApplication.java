package jp.co.melvovo.android.localplayer.core;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.melvovo.android.localplayer.activity.MainActivity.VisualizerViewListener;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxnetService;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxService;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveService;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveService;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

/**
 * The application: sets up the image loader, opens on the home source, and holds the app's own
 * event bus and the cloud service objects.
 */
public class MyApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Told when the player service's play state changes, and when the service is released.
     */
    public interface ServiceStateListener {
        void onServiceStateChanged();

        void onRelease();
    }

    private static MyApplication instance;

    private final List<ServiceStateListener> listeners = new CopyOnWriteArrayList<ServiceStateListener>();

    // The app's own bus, apart from EventBus.getDefault(): some screens register on both.
    private static final EventBus eventBus = new EventBus();

    private final AmpacheService ampacheService = new AmpacheService();
    private final GoogleDriveService googleDriveService = new GoogleDriveService();
    private final BoxnetService boxnetService = new BoxnetService();
    private final DropboxService dropboxService = new DropboxService();
    private final SkyDriveService skyDriveService = new SkyDriveService();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        StreamCacheClient.addSource(googleDriveService);
        StreamCacheClient.addSource(skyDriveService);
        Setting setting = new Setting(this);
        setting.setSelectedType(setting.getHomeType());
        StreamCacheClient.addSource(boxnetService);
        StreamCacheClient.addSource(dropboxService);
        StreamCacheClient.addSource(ampacheService);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Analytics is not rebuilt here, so there is no tracker and callers send nothing.
     */
    public Tracker getTracker(TrackerName name) {
        return null;
    }

    public AmpacheService getAmpacheService() {
        return ampacheService;
    }

    public GoogleDriveService getGoogleDriveService() {
        return googleDriveService;
    }

    public BoxnetService getBoxnetService() {
        return boxnetService;
    }

    public DropboxService getDropboxService() {
        return dropboxService;
    }

    public SkyDriveService getSkyDriveService() {
        return skyDriveService;
    }

    private MediaDownloader mediaDownloader;

    /**
     * The one downloader of the app, made on first use.
     */
    public synchronized MediaDownloader getMediaDownloader() {
        if (mediaDownloader == null) {
            mediaDownloader = new MediaDownloader(this);
        }
        return mediaDownloader;
    }

    public void registerListener(ServiceStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ServiceStateListener listener) {
        listeners.remove(listener);
    }

    /** Called by the player service on the main thread. */
    public void notifyServiceStateChanged() {
        for (ServiceStateListener listener : listeners) {
            listener.onServiceStateChanged();
        }
    }

    public void notifyServiceReleased() {
        for (ServiceStateListener listener : listeners) {
            listener.onRelease();
        }
    }

    private final List<VisualizerViewListener> visualizerListeners =
            new CopyOnWriteArrayList<VisualizerViewListener>();

    /** A list page that draws the player's visualizer capture while it is resumed. */
    public void register(VisualizerViewListener listener) {
        if (!visualizerListeners.contains(listener)) {
            visualizerListeners.add(listener);
        }
    }

    public void unregister(VisualizerViewListener listener) {
        visualizerListeners.remove(listener);
    }

    public List<VisualizerViewListener> getVisualizerListeners() {
        return visualizerListeners;
    }

    private Activity resumedActivity;

    /** A sub screen while it is resumed, so the application refers to it only then. */
    public void attachActivity(Activity activity) {
        resumedActivity = activity;
    }

    public void detachActivity(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }
}
