/*
 * Plugs Google Drive into CloudFolderFragment's folder browsing. onAttach takes the service from
 * the application, and createLoader, listItems and getPlaylistParser all read it, so they work
 * only after the fragment is attached. createLoader builds a GoogleDriveLoader for the item that
 * peekItem returns, while listItems lists a folder on the calling thread through
 * GoogleDriveLoader.listFolder. createAdapter keeps the adapter it makes so getAdapter can return
 * it later.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudFolderFragment;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Browses Google Drive as a folder tree: folders and playlist files open, the back row goes up,
 * audio files play; the listing comes from GoogleDriveLoader.
 */
public class GoogleDriveFragment extends CloudFolderFragment {
    static final String TAG = GoogleDriveFragment.class.getSimpleName();
    GoogleDriveAdapter adapter;
    GoogleDriveService service;

    public static GoogleDriveFragment newInstance(int page) {
        Bundle args = new Bundle();
        // Android keeps a fragment's arguments when it is re-created, so the page position
        // survives.
        args.putInt("ARG_PAGE_POSITION", page);
        GoogleDriveFragment fragment = new GoogleDriveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The service is shared from the application, so every Drive screen uses the same
        // instance.
        service = ((MyApplication) activity.getApplication()).getGoogleDriveService();
    }

    /**
     * A folder gives its subfolders and media files.
     */
    @Override
    protected List<RecyclerItem> listItems(RecyclerItem item) {
        if (item.getData() instanceof FolderItem) {
            try {
                File folder = (File) ((FolderItem) item.getData()).getData();
                // The folder is named by the id of the Drive File stored in the FolderItem.
                return GoogleDriveLoader.listFolder(getActivity(), service, folder.getId(), false);
            } catch (IOException e) {
                // listItems declares no checked exception, so a listing failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        // Any other item, such as a file, gives an empty list rather than null.
        return new ArrayList<RecyclerItem>();
    }

    @Override
    protected BaseRecyclerViewAdapter<RecyclerItem> createAdapter(View headerPadding) {
        // Kept in the field so getAdapter returns this same adapter; it is null until
        // createAdapter runs.
        return adapter = new GoogleDriveAdapter(this, headerPadding);
    }

    @Override
    protected Loader<SearchResult> createLoader() {
        return new GoogleDriveLoader(getActivity(), service, peekItem());
    }

    @Override
    protected int getTitleId() {
        return R.string.label_select_googledrive;
    }

    @Override
    protected int getHomeType() {
        return 7;
    }

    @Override
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
        return adapter;
    }

    @Override
    public PlaylistParser getPlaylistParser() {
        // A new parser is made on each call, using the activity and the service at that moment.
        return GoogleDriveLoader.createPlaylistParser(getActivity(), service);
    }
}
