/*
 * Hosts one content fragment, chosen by the "fragment.name" intent extra, beneath a toolbar and a
 * shared media controller, and keeps a connection to MediaPlayerService. setupViews starts and
 * binds the service, adds the fragment and registers with EventBus; onDestroy undoes the binding
 * and the registration. The ServiceConnection keeps serviceHolder up to date and posts sticky
 * CONNECT or DISCONNECT events. The onEvent handlers turn those events, and the media events, into
 * controller refreshes on the handler's thread. Back presses and toolbar clicks go through goBack.
 */
package jp.co.melvovo.android.localplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.greenrobot.event.EventBus;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.fragment.bookmark.BookmarkFragment;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveFragment;
import jp.co.melvovo.android.localplayer.fragment.localfile.LocalFileFragment;
import jp.co.melvovo.android.localplayer.fragment.playlist.EditPlaylistFragment;
import jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragment;
import jp.co.melvovo.android.localplayer.fragment.tasklist.TasklistFragment;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Main画面以外のActivity
 */
public class SubMainActivity extends BaseActivity {

    static final String TAG = SubMainActivity.class.getSimpleName();

    /**
     * サービスをバインドしているか
     */
    boolean serviceBound;

    /**
     * Created on the first connection and reused on reconnects, so whatever getServiceHolder
     * returned earlier keeps pointing at the live service.
     */
    ServiceHolder serviceHolder;

    /**
     * 画面更新ハンドラ
     */
    private Handler handler = new Handler();

    /**
     * プレイヤーサービス接続
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.log(TAG, "onServiceConnected");
            MediaPlayerService.PlayerBinder binder = (MediaPlayerService.PlayerBinder) service;
            MediaPlayerService playerService = binder.getService();
            if (serviceHolder == null) {
                serviceHolder = new ServiceHolder(SubMainActivity.this, playerService);
            } else {
                serviceHolder.setService(playerService);
            }

            // Registers the holder's current stub with MediaControlEvent, then gives the holder
            // the stub MediaControlEvent returns. onServiceDisconnected repeats only the second
            // step.
            MediaControlEvent.registerStub(serviceHolder.getServiceStub());
            serviceHolder.setServiceStub(MediaControlEvent.getMediaStub());
            // The event is posted sticky, so EventBus keeps it as the latest ServiceHandleEvent
            // for subscribers that read sticky events later.
            EventBus.getDefault().postSticky(new ServiceHandleEvent(ServiceHandleEvent.ConnectState.CONNECT));
            LogUtil.log(TAG, "Service connected:" + playerService + ", serviceHolder:" + serviceHolder);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.log(TAG, "onServiceDisconnected");
            // Android calls this only after onServiceConnected, so serviceHolder has been created
            // by then.
            serviceHolder.setServiceStub(MediaControlEvent.getMediaStub());
            EventBus.getDefault().postSticky(new ServiceHandleEvent(ServiceHandleEvent.ConnectState.DISCONNECT));
        }
    };

    @Override
    protected void onStart() {
        LogUtil.log(TAG, "onStart");
        super.onStart();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sub_main;
    }

    @Override
    public void setupViews() {
        toolbar.setTitleTextColor(getResources().getColor(R.color.siro));
        setSupportActionBar(toolbar);
        // 親に戻る処理を追加
        setBackNavigation(true);
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));

        // Created before the service is bound and before EventBus registration, so connection
        // callbacks and onEvent handlers always find a controller.
        mediaController = new ViewMediaController();
        mediaController.init(this);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        Intent intent = new Intent(this, MediaPlayerService.class);
        // Starting the service as well as binding it keeps it running after onDestroy unbinds this
        // activity.
        startService(intent);
        // Only a successful bind sets this flag, and onDestroy unbinds only when it is set.
        serviceBound = bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Service bound: " + serviceBound);

        Intent reqIntent = getIntent();
        String fragmentName = reqIntent.getStringExtra("fragment.name");
        // An extra that is missing or matches no name leaves this null, so nothing is added and
        // the content area stays empty.
        BaseFragment fragment = null;

        if ("fragment.name.localfile".equals(fragmentName)) {
            fragment = LocalFileFragment.newInstance(0);
        } else if ("fragment.name.playlist".equals(fragmentName)) {
            fragment = PlaylistFragment.newInstance(0);
        } else if ("fragment.name.cached".equals(fragmentName)) {
            // The cached list and the playlist editor take their arguments from the intent itself.
            // The other fragments are all created with 0.
            fragment = CachelistFragment.newInstanceFromIntent(reqIntent);
        } else if ("fragment.name.ampache".equals(fragmentName)) {
            fragment = AmpacheFragment.newInstance(0);
        } else if ("fragment.name.dropbox".equals(fragmentName)) {
            fragment = DropboxFragment.newInstance(0);
        } else if ("fragment.name.googledrive".equals(fragmentName)) {
            fragment = GoogleDriveFragment.newInstance(0);
        } else if ("fragment.name.box".equals(fragmentName)) {
            fragment = BoxFragment.newInstance(0);
        } else if ("fragment.name.skydrive".equals(fragmentName)) {
            fragment = SkyDriveFragment.newInstance(0);
        } else if ("fragment.name.tasklist".equals(fragmentName)) {
            fragment = TasklistFragment.newInstance(0);
        } else if ("fragment.name.bookmark".equals(fragmentName)) {
            fragment = BookmarkFragment.newInstance(0);
        } else if ("fragment.name.edit.playlist".equals(fragmentName)) {
            fragment = EditPlaylistFragment.newInstance(reqIntent);
        }

        if (fragment != null) {
            // When the activity is recreated the restored fragment already fills R.id.contents, so
            // no second copy is added. In that case the title is not set here either.
            if (fm.findFragmentById(R.id.contents) == null) {
                fragmentTransaction.add(R.id.contents, fragment);
                fragmentTransaction.commit();

                setTitle(fragment.getAppName(this));
            }
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.log(TAG, "onPause");
        MyApplication.getInstance().detachActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log(TAG, "onResume");
        mediaController.updateMediaInfo();

        // Paired with detachActivity in onPause, so the application sees this activity only while
        // it is in the foreground.
        MyApplication.getInstance().attachActivity(this);

    }

    @Override
    public void onDestroy() {
        LogUtil.log(TAG, "onDestroy");

        // Unbinding without a successful bind would fail, so the flag guards the call and is then
        // cleared.
        if (serviceBound) {
            Log.d(TAG, "onDestroy unbindService: " + serviceConnection);
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // Paired with the register call at the end of setupViews.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        // Back goes to goBack. Every other key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) {
            // The settings item is hidden on every screen this activity hosts, whatever the menu
            // contains.
            settings.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            // The action-bar home item always finishes. The toolbar navigation click goes through
            // goBack instead.
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, including a cancelled one, closes this activity whatever the request
        // code was.
        if (resultCode == RESULT_OK) {
            return;
        }

        finish();
    }

    @Override
    public ServiceHolder getServiceHolder() {
        return serviceHolder;
    }

    /**
     * サービスからのイベント
     * 
     * @param e イベント
     */
    public void onEvent(ServiceHandleEvent e) {
        // DISCONNECT is ignored, and the controller keeps showing its last state.
        if (e.getConnectState() == ServiceHandleEvent.ConnectState.CONNECT) {
            mediaController.updateMediaInfo();
        }
    }

    public void onEvent(final MediaControlEvent.MediaProgressEvent e) {
        // Progress may be posted off the UI thread, so the seekbar update is posted to the
        // handler.
        handler.post(new Runnable() {

            @Override
            public void run() {
                mediaController.updateSeekbarProgress(e.getDuration(),
                        e.getProgress());
            }
        });
    }

    /**
     * サービスからのイベント
     * 
     * @param e
     */
    public void onEvent(final MediaControlEvent e) {
        switch (e.getType()) {
            case START:
            case STOP:
            case PAUSE:
            // Only these four types refresh the media info; all other types fall through and do
            // nothing.
            case CURRENT_TRACK_CHANGE: {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "--- do update media information ---");
                        // The runnable can run after finish() was called, so the refresh is
                        // skipped once the activity is closing.
                        if (isFinishing()) {
                            return;
                        }
                        mediaController.updateMediaInfo();
                    }

                });
                return;
            }
        }
    }

    public void setBackNavigation (boolean flag) {
        // True shows a back arrow whose click goes through goBack. False removes both the icon and
        // the listener.
        if (flag) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        } else {
            // set to null
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
    }

    /**
     * If handleBack of the BaseFragment in R.id.contents gives true, the back stack is popped and
     * the activity stays open; otherwise, also with no fragment there, the activity finishes.
     */
    public void goBack () {
        //Fragmentが埋め込まれていた際の制御
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.contents);
        if (fragment != null && fragment.handleBack()) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
