package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.content.Intent;

import java.util.List;

import jp.co.melvovo.android.localplayer.activity.clouds.skydrive.SkyDriveAuthActivity;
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

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * Browses OneDrive as a folder tree: folders, albums and playlist files open, the back row goes
 * up, audio files play; the listing comes from SkyDriveLoader. Signs in first when signed out.
 */
public class SkydriveFragment extends FolderSelectionFragment {
    static final String TAG = SkydriveFragment.class.getSimpleName();
    private View rootView;
    SkyDriveAdapter adapter;
    private ItemSelectionSupport itemSelectionSupport;
    SkyDriveService service;

    /**
     * A folder or an album gives its items, a playlist file its entries.
     */
    ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            return new SkyDriveLoader(getActivity(), service, item).search().items;
        }
    };

    public static SkydriveFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        SkydriveFragment fragment = new SkydriveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        service = ((MyApplication) activity.getApplication()).getSkyDriveService();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!service.isConnected(getActivity())) {
            startActivityForResult(new Intent(getActivity(), SkyDriveAuthActivity.class), 100);
        }
    }

    /** Back from the sign-in: the listing loads now. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            reloadIfStale();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_medialist, container, false);
        recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setScrollViewCallbacks(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        itemSelectionSupport = ItemSelectionSupport.addTo(recyclerView);
        adapter = new SkyDriveAdapter(this, createHeaderPadding(inflater));
        adapter.setItemSelection(itemSelectionSupport);
        recyclerView.setAdapter(adapter);

        ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
        itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                if (getActionMode() != null) {
                    toggleItemChecked(position);
                    return;
                }
                RecyclerItem item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (item.getData() instanceof FolderItem || item.getData() instanceof FileViewItem) {
                    pushItem(item);
                    reloadIfStale();
                } else if (item.getData() instanceof MediaMetaInfo) {
                    new RegisterPlayOrderTask(getActivity(), itemSelector).execute(item);
                } else if (item.getData() instanceof HeaderInfo) {
                    popItem();
                    reloadIfStale();
                }
            }
        });
        itemClick.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
                if (getActionMode() == null) {
                    startSelection(position);
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_skydrive);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select:
                startSelection(-1);
                return true;
            case R.id.action_sort_type_date:
                settings.setSortType(0);
                reloadIfStale();
                return true;
            case R.id.action_sort_type_name:
                settings.setSortType(1);
                reloadIfStale();
                return true;
            case R.id.action_reload:
                reloadIfStale();
                return true;
            case R.id.action_set_home:
                settings.setHomeType(8);
                restartApp();
                return true;
        }
        return false;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int i, Bundle bundle) {
        SkyDriveLoader loader = new SkyDriveLoader(getActivity(), service, peekItem());
        if (service.isConnected(getActivity())) {
            showProgress();
            loader.forceLoad();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        hideProgress();
        adapter.setItems(data.displayItems);
        adapter.notifyDataSetChanged();
        restoreScrollState();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
        hideProgress();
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
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
        return adapter;
    }

    @Override
    public PlaylistParser getPlaylistParser() {
        return SkyDriveLoader.createPlaylistParser(getActivity(), service);
    }
}
