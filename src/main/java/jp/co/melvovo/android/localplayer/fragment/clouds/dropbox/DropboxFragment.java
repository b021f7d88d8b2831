/*
 * Screen for browsing Dropbox folders and playing their media files. onCreateLoader builds a
 * DropboxLoader for the item on top of the navigation stack, and onResultLoaded puts its display
 * items into the adapter. Tapping a folder or file row pushes it and reloads, tapping the back row
 * pops, and tapping a media row passes it with itemSelector to RegisterPlayOrderTask. The Dropbox
 * service comes from the application in onAttach and is needed by the loader, the selector and the
 * playlist parser.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.app.Activity;
import android.content.Context;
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

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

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
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

public class DropboxFragment extends FolderSelectionFragment {
    static final String TAG = DropboxFragment.class.getSimpleName();
    /**
     * Kept across view recreation so the list, adapter and listeners are built once and reused.
     */
    private View rootView;
    /**
     * Set in onAttach, so every use here assumes the fragment is attached.
     */
    DropboxService service;
    DropboxAdapter adapter;
    private ItemSelectionSupport selectionSupport;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Builds the play list for a folder: subfolders, plus files whose type is a media type. Other
     * files are dropped. A parent that is not a folder gives an empty list. A DropboxException is
     * thrown on, so the task that plays them reports it.
     */
    ItemSelector itemSelector = new ItemSelector() {

        @Override
        public List<RecyclerItem> selectItems(RecyclerItem parent) {
            List<RecyclerItem> list = new ArrayList<RecyclerItem>();
            if(parent.getData() instanceof FolderItem) {
                DropboxAPI<AndroidAuthSession> api = service.getApi(getActivity());
                DropboxAPI.Entry parentEntry = (DropboxAPI.Entry) ((FolderItem)parent.getData()).getData();
                try {
                    // Passing true asks for the folder's children, which arrive in
                    // listing.contents.
                    DropboxAPI.Entry listing = api.metadata(parentEntry.path, 0, null,
                            true, null);
                    for (DropboxAPI.Entry entry : listing.contents) {
                        if (entry.isDir) {
                            FolderItem folder = new FolderItem(entry.fileName(), entry, R.drawable.ic_action_folder);
                            list.add(new RecyclerItem(folder));

                        } else {
                            // The media type is taken from the file name; a file with no known
                            // type, or a type that is not a media type, is skipped.
                            MediaFile.MediaFileType mediatype = MediaFile.getFileType(entry.fileName());
                            if (mediatype != null && MediaFile.isMediaFileType(mediatype.fileType)) {
                                MediaMetaInfo info = DropboxLoader.createMediaMetaInfo(getActivity(), entry);
                                list.add(new RecyclerItem(info));
                            }
                        }
                    }
                } catch (DropboxException e) {
                    // selectItems declares no checked exception, so the DropboxException is
                    // wrapped in an unchecked one.
                    throw new IllegalStateException(e);
                }
            }
            return list;
        }
    };

    /**
     * Android recreates fragments through this no-argument constructor, so state travels in the
     * arguments bundle.
     */
    public DropboxFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given page position.
     */
    public static DropboxFragment newInstance(int pageNumber) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", pageNumber);
        DropboxFragment fragment = new DropboxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view can have only one parent, so the cached root is removed from its old container
        // before being returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

        } else {
            rootView = inflater.inflate(R.layout.fragment_medialist, container, false);
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);
            selectionSupport = ItemSelectionSupport.addTo(recyclerView);
            // The header padding view becomes the space row at position 0 of the adapter.
            adapter = new DropboxAdapter(this, createHeaderPadding(inflater));
            adapter.setItemSelection(selectionSupport);
            recyclerView.setAdapter(adapter);
            {
                ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
                itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView parent, View view, int position, long id) {
                        Log.d(TAG, "onItemClick:" + position);
                        // While an action mode is active, a tap toggles the row's check instead of
                        // opening it.
                        if (getActionMode() != null) {
                            toggleItemChecked(position);

                        } else {
                            final RecyclerItem item = adapter.getItem(position);
                            if (item != null) {
                                // Folders and playlist files are both pushed as a new level;
                                // reloadIfStale then loads the pushed item, which the loader reads
                                // through peekItem.
                                if (item.getData() instanceof FileViewItem) {
                                    pushItem(item);
                                    reloadIfStale();
                                } else if (item.getData() instanceof FolderItem) {
                                    pushItem(item);
                                    reloadIfStale();
                                } else if (item.getData() instanceof MediaMetaInfo) {
                                    //メディア再生
                                    new RegisterPlayOrderTask(getActivity(), itemSelector).execute(item);

                                } else if (item.getData() instanceof HeaderInfo) {
                                    // The back row pops one level and reloads the parent folder.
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
                        // A long press starts selection at that row only when no action mode is
                        // running, and reports the event as handled only in that case.
                        if (getActionMode() == null) {
                            startSelection(position);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity() is already set after super.onAttach, and the application must be a
        // MyApplication for this cast.
        service = ((MyApplication) getActivity().getApplication()).getDropboxService();
    }

    @Override
    public void onResume() {
        super.onResume();
        service.onResume(getActivity());
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_dropbox);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Date sort stores 0 and name sort stores 1; each then reloads so the list is sorted
        // again.
        if (id == R.id.action_select) {
            startSelection(-1);
            return true;
        } else if (id == R.id.action_sort_type_date) {
            settings.setSortType(0);
            reloadIfStale();
            return true;
        } else if (id == R.id.action_sort_type_name) {
            settings.setSortType(1);
            reloadIfStale();
            return true;
        } else if (id == R.id.action_reload) {
            reloadIfStale();
            return true;
        } else if (id == R.id.action_set_home) {
            settings.setHomeType(6);
            restartApp();
            return true;
        }
        return false;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        // The progress shown here is hidden in onResultLoaded or onLoaderReset. forceLoad starts
        // the load at once, reading the current level from peekItem.
        showProgress();
        RecyclerItem current = peekItem();
        DropboxLoader dropboxLoader = new DropboxLoader(getActivity(), service, current);
        dropboxLoader.forceLoad();
        return dropboxLoader;
    }

    /**
     * An error is shown as a toast, yet displayItems is still put into the adapter. The scroll
     * state is restored after notifyDataSetChanged so it applies to the new rows.
     */
    public void onResultLoaded(Loader<SearchResult> loader, SearchResult data) {
        LogUtil.debug(TAG, "onLoadFinished: #" + pageNumber + " " + data.items.size());
        hideProgress();
        if (data.error != null) {
            Toast.makeText(getActivity(), data.error, Toast.LENGTH_SHORT).show();
        }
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
        return selectionSupport;
    }

    @Override
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
        return adapter;
    }

    @Override
    public PlaylistParser getPlaylistParser() {
        // The parser is given a Dropbox API from the service and the current activity each time it
        // is asked for.
        DropboxAPI<AndroidAuthSession> api = service.getApi(getActivity());
        return DropboxLoader.createPlaylistParser(getActivity(), api);
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        // The callback forwards to onResultLoaded.
        onResultLoaded(loader, data);
    }
}
