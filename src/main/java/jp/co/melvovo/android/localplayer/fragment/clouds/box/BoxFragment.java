/*
 * Shows a Box folder listing in a recycler view and lets the user walk it, play tracks and select
 * items. onAttach fetches the Box service from the application; onResume checks authentication and
 * then loads. onCreateLoader starts a BoxLoader for the item on top of the navigation stack, and
 * showResult puts its result into the adapter. Row clicks either push or pop that stack and
 * reload, or pass a track to RegisterPlayOrderTask with the BoxItemSelector, which reads
 * boxnetService from this fragment. The root view, recycler view and adapter are created once and
 * kept across onCreateView calls.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.FolderSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

public class BoxFragment extends FolderSelectionFragment {
    static final String TAG = BoxFragment.class.getSimpleName();
    private View rootView;
    /**
     * Created on the first onCreateView and reused afterwards, so it keeps its items when the view
     * is shown again.
     */
    BoxAdapter adapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private ItemSelectionSupport itemSelectionSupport;
    /**
     * Built with this fragment during construction; it reads boxnetService from the fragment, so
     * onAttach must have run before it lists a folder.
     */
    ItemSelector itemSelector = new BoxItemSelector(this);
    /**
     * Set in onAttach; every load, authentication check and playlist parser uses it.
     */
    BoxnetService boxnetService;

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        // All loader results go through showResult.
        showResult(loader, data);
    }

    public static BoxFragment newInstance(int page) {
        Bundle args = new Bundle();
        // The page position travels in the arguments Bundle, so it survives when the fragment is
        // re-created.
        args.putInt("ARG_PAGE_POSITION", page);
        BoxFragment fragment = new BoxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The root view and adapter are built once and kept. On reuse the view is detached from
        // its old parent first (if it still has one), because a view with a parent cannot be added
        // again.
        if (rootView != null) {
            // rootViewは再利用
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            // Runs on first creation only: the list, its divider, selection support, adapter and
            // click handlers are all wired here.
            rootView = inflater.inflate(R.layout.fragment_medialist, container, false);
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);
            itemSelectionSupport = ItemSelectionSupport.addTo(recyclerView);
            // The header padding view becomes position 0 of the adapter, which is the padding row.
            adapter = new BoxAdapter(this, createHeaderPadding(inflater));
            adapter.setItemSelection(itemSelectionSupport);
            recyclerView.setAdapter(adapter);

            ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView parent, View view, int position, long id) {
                    Log.d(TAG, "onItemClick:" + position);
                    // While an action mode is open, a tap toggles the row's selection instead of
                    // opening it.
                    if(getActionMode() != null){
                        toggleItemChecked(position);
                    } else {
                        RecyclerItem viewItem = adapter.getItem(position);
                        if (viewItem != null) {
                            // Files and folders are both pushed onto the navigation stack, then
                            // reloadIfStale is called for the new top item.
                            if (viewItem.getData() instanceof FileViewItem) {
                                pushItem(viewItem);
                                reloadIfStale();
                            } else if (viewItem.getData() instanceof FolderItem) {
                                pushItem(viewItem);
                                reloadIfStale();
                            } else if (viewItem.getData() instanceof MediaMetaInfo) {
                                // A track is passed to RegisterPlayOrderTask together with the
                                // BoxItemSelector.
                                RegisterPlayOrderTask execTask = new RegisterPlayOrderTask(getActivity(), itemSelector);
                                execTask.execute(viewItem);
                            } else if (viewItem.getData() instanceof HeaderInfo) {
                                // The back header pops one level and then calls reloadIfStale.
                                popItem();
                                reloadIfStale();
                            }
                        }
                    }
                }
            });
            itemClick.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
                    boolean ok = false;
                    // A long press starts selection at that row only when no action mode is open;
                    // otherwise it returns false and the press is not consumed.
                    if(getActionMode() == null){
                        startSelection(position);
                        ok = true;
                    }
                    return ok;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fetched here so the service is ready before onResume checks authentication.
        boxnetService = ((MyApplication)getActivity().getApplication()).getBoxnetService();
    }

    @Override
    public void onResume() {
        // Authentication is checked on every resume, not only on first creation; it comes first,
        // as super.onResume loads the listing.
        checkServicesAndLoad();
        super.onResume();
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_boxnet);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_select:
                // Passes -1, so selection starts with no row given, unlike a long press.
                startSelection(-1);
                ret = true;
                break;
            case R.id.action_sort_type_date:
                // Sort type 0 matches the date menu item and 1 the name item; reloadIfStale
                // follows each change.
                settings.setSortType(0);
                reloadIfStale();
                ret = true;
                break;
            case R.id.action_sort_type_name:
                settings.setSortType(1);
                reloadIfStale();
                ret = true;
                break;
            case R.id.action_reload:
                reloadIfStale();
                ret = true;
                break;
            case R.id.action_set_home:
                // Changes the home setting and then restarts the app.
                settings.setHomeType(5);
                restartApp();
                ret = true;
                break;
        }
        return ret;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int i, Bundle bundle) {
        // The progress indicator stays until showResult or onLoaderReset hides it.
        showProgress();
        // The loader lists the item on top of the navigation stack; forceLoad starts it at once
        // rather than waiting for a content change.
        BoxLoader loader = new BoxLoader(getActivity(), boxnetService, peekItem());
        loader.forceLoad();
        return loader;
    }

    public void showResult(Loader<SearchResult> loader, SearchResult data) {
        // The log counts data.items, while the adapter gets data.displayItems.
        LogUtil.debug(TAG, "onLoadFinished: #" + pageNumber + " " + data.items.size());

        hideProgress();
        // An error is shown as a toast, yet the returned display items are still applied.
        if (data.error != null) {
            Toast.makeText(getActivity(), data.error, Toast.LENGTH_SHORT).show();
        }
        adapter.setItems(data.displayItems);
        adapter.notifyDataSetChanged();
        // The scroll position is restored only after the new items are in place.
        restoreScrollState();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
        hideProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtil.debug(TAG, "onActivityResult");
        switch (requestCode) {
            // Request code 100 with RESULT_OK leads to a load; any other result does nothing.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    ensureLoaded();
                }
                break;
            default:
                break;
        }
    }

    private void checkServicesAndLoad() {
        // Without authentication, authenticate is tried and a load follows only when it returns
        // true. A false leaves the list unloaded until a later resume or an OK result for request
        // 100.
        if (!boxnetService.isAuthenticated(getActivity())) {
            LogUtil.debug(TAG, "Box Play Services is available.");
            if (boxnetService.authenticate(getActivity())) {
                ensureLoaded();
            }
        } else {
            ensureLoaded();
        }
    }

    @Override
    public ItemSelector getItemSelector() {
        return itemSelector;
    }

    @Override
    public ItemSelectionSupport getSelectionSupport() {
        return itemSelectionSupport;
    }

    @Override
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter(){
        return adapter;
    }

    @Override
    public PlaylistParser getPlaylistParser(){
        // Builds a new parser on each call with the current client.
        return BoxLoader
                .createPlaylistParser(getActivity(), boxnetService.getClient(getActivity()));
    }
}
