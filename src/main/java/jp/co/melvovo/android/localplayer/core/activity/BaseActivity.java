/*
 * Common base for the app's screens. onCreate creates the settings, inflates the layout named by
 * getLayoutId, picks up the shared header and toolbar views and then calls setupViews. The start,
 * stop, pause, resume and destroy callbacks also drive analytics reporting and the banner ad.
 * getServiceHolder returns null here, which ViewMediaController shows as "no service".
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

public abstract class BaseActivity extends ActionBarActivity {

    public Setting settings;

    public ViewMediaController mediaController;

    protected View header;

    public Toolbar toolbar;

    protected View toolbarBackground;

    protected Ads ads = new Ads();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so settings is already non-null for everything later in
        // creation, setupViews included.
        settings = new Setting(this);

        super.onCreate(savedInstanceState);

        // A layout id of -1 means no content view: header, toolbar and toolbarBackground stay
        // null, but setupViews still runs.
        if (getLayoutId() != -1) {
            setContentView(getLayoutId());

            header = findViewById(R.id.header);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbarBackground = findViewById(R.id.toolbarBackground);
        }

        setupViews();
    }

    public abstract int getLayoutId();

    public abstract void setupViews();


    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Called on every start, but the ad is found and loaded only while none is held.
        ads.initAds(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        ads.pauseAds();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.resumeAds();
    }

    @Override
    protected void onDestroy() {
        // The ad is released before the activity itself tears down.
        ads.destroyAds();
        super.onDestroy();
    }

    public View getHeader() {
        return header;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewMediaController getViewMediaController() {
        return mediaController;
    }

    /**
     * Defaults to no service; callers must handle null.
     */
    public ServiceHolder getServiceHolder() {
        return null;
    }

    private Tracker getTracker() {
        return ((MyApplication) getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
    }

    /**
     * The event is dropped when no tracker is available.
     */
    public void sendEvent(String category, String action, String label) {
        if (getTracker() != null) {
            getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
        }
    }
}
