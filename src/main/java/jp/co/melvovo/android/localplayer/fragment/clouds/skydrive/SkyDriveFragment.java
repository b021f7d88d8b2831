package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import java.util.List;

import jp.co.melvovo.android.localplayer.activity.clouds.skydrive.SkyDriveAuthActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudFolderFragment;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Browses OneDrive as a folder tree: folders, albums and playlist files open, the back row goes
 * up, audio files play; the listing comes from SkyDriveLoader. Signs in first when signed out.
 */
public class SkyDriveFragment extends CloudFolderFragment {
    static final String TAG = SkyDriveFragment.class.getSimpleName();
    SkyDriveAdapter adapter;
    SkyDriveService service;

    public static SkyDriveFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        SkyDriveFragment fragment = new SkyDriveFragment();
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

    /**
     * A folder or an album gives its items, a playlist file its entries; one that cannot be read
     * throws, so the task that plays them reports it.
     */
    @Override
    protected List<RecyclerItem> listItems(RecyclerItem item) {
        SearchResult result = new SkyDriveLoader(getActivity(), service, item).search();
        if (result.error != null) {
            throw new IllegalStateException(result.error);
        }
        return result.items;
    }

    @Override
    protected BaseRecyclerViewAdapter<RecyclerItem> createAdapter(View headerPadding) {
        return adapter = new SkyDriveAdapter(this, headerPadding);
    }

    @Override
    protected Loader<SearchResult> createLoader() {
        return new SkyDriveLoader(getActivity(), service, peekItem());
    }

    @Override
    protected boolean canLoad() {
        return service.isConnected(getActivity());
    }

    @Override
    protected int getTitleId() {
        return R.string.label_select_skydrive;
    }

    @Override
    protected int getHomeType() {
        return 8;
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
