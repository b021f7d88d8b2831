/*
 * Shows the download tasks whose files are not yet on disk and lets the user start or stop the
 * shared downloader. Loading goes through a TasklistLoader: onCreateLoader starts it at once with
 * forceLoad, and onLoadFinished passes its SearchResult to showResult, which replaces the
 * adapter's items. While attached, the fragment is registered on the event bus, so each
 * MediaDownloader event either redraws the rows or restarts the loader through postHandler. The
 * options menu shows whether the downloader is running and toggles it.
 */
package jp.co.melvovo.android.localplayer.fragment.tasklist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;

public class TasklistFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    public static final String TAG = TasklistFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;

    TasklistAdapter adapter;


    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so posted
     * work runs on that thread's looper. The callback handles no message itself; only post() is
     * used here.
     */
    private Handler postHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are raw, so the result arrives untyped and is cast back to the
        // SearchResult that TasklistLoader builds.
        SearchResult result = (SearchResult) data;
        showResult(loader, result);
    }

    public static TasklistFragment newInstance(int page) {
        Bundle arg = new Bundle();
        // The framework keeps arguments when it recreates the fragment, which constructor
        // parameters would not survive.
        arg.putInt("ARG_PAGE_POSITION", page);
        TasklistFragment fm = new TasklistFragment();
        fm.setArguments(arg);
        return fm;
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_tasklist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is built once and kept across view recreations. On reuse it is first
        // removed from its old parent, because a view that still has a parent cannot be added to a
        // new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(
                    getLayoutId(),
                    container, false);

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            itemDecoration = new DividerItemDecoration(getActivity(), 1);
            recyclerView.addItemDecoration(itemDecoration);

            // The adapter is created only here, so it lives as long as rootView and keeps the
            // header padding view made for this list.
            adapter = new TasklistAdapter(this,
                    createHeaderPadding(inflater));
            recyclerView.setAdapter(adapter);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pairs with the unregister in onDetach, so the bus stops delivering DownloadEvents to
        // onEvent once the fragment is detached.
        MyApplication.getEventBus().register(this);
    }

    public int getLayoutId() {
        return R.layout.fragment_medialist;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyApplication.getEventBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureLoaded();
    }

    @Override
    public void onDestroy() {
        releaseLoader();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops every item, then adds the task list's own.
        menu.clear();
        inflater.inflate(R.menu.tasklist_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item may be missing from the menu, hence the null check. Its icon shows the action a
        // tap will take: cancel while the downloader runs, play while it is idle.
        MenuItem item = menu.findItem(R.id.action_play_stop);
        if(item!=null){
            MediaDownloader downloader = ((MyApplication)getActivity().getApplicationContext()).getMediaDownloader();
            if(downloader.isRunning()){
                item.setIcon(R.drawable.ic_action_cancel);
            }else{
                item.setIcon(R.drawable.ic_action_play);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the play/stop item is handled and returns true; any other id returns false without
        // calling the base class.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_play_stop:
                MediaDownloader downloader = ((MyApplication)getActivity().getApplicationContext()).getMediaDownloader();
                if(downloader.isRunning()){
                    downloader.stop();
                }else{
                    downloader.start();
                }
                ret = true;
                break;
        }
        return ret;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        TasklistLoader loader = new TasklistLoader(getActivity());
        // forceLoad starts the background load at once instead of waiting for the loader to be
        // started.
        loader.forceLoad();

        return loader;
    }

    public void showResult(Loader<SearchResult> loader, SearchResult result) {
        // Replaces the whole list and redraws every row, since a new result may add, drop or
        // reorder tasks.
        adapter.setItems(result.items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void onEvent(MediaDownloader.DownloadEvent event){
        // Progress events only redraw rows, since bindTaskItem rereads each task's progress. Any
        // other state reloads the list instead. Posting runs either on the handler's thread
        // whichever thread delivered the event.
        if(event.getState() == MediaDownloader.DownloadState.PROGRESS) {
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }else{
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    restartLoader();
                }
            });
        }
    }
}
