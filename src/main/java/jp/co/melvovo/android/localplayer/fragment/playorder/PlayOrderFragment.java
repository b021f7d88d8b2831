/*
 * Lists the play-order tracks and keeps that list current. On each resume the fragment subscribes
 * to the EventBus, registers as a page listener when hosted by MainActivity, and refills the
 * adapter from PlayOrderHelper; onPause undoes both registrations. Player events arrive through
 * onEvent and are posted to the handler, so the reload runs there and only while the fragment is
 * still resumed.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;

/**
 * The play-order page of MainActivity: the queued tracks in order, the current one marked, read
 * again whenever the player reports a change. The playing row's bars show the visualizer capture.
 */
public class PlayOrderFragment extends BaseFragment {
    private PlayOrderAdapter adapter;

    /**
     * The page position is kept in the arguments under "ARG_PAGE_POSITION", which the framework
     * restores when it re-creates the fragment; nothing in this class reads it back.
     */
    public static PlayOrderFragment newInstance(int pagePosition) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", pagePosition);
        PlayOrderFragment fragment = new PlayOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playorder, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // The adapter is made here and reload in onResume depends on it, which works because
        // onCreateView runs before onResume.
        adapter = new PlayOrderAdapter(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_playorder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playorder_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no "type" extra the editor edits the play order.
        if (item.getItemId() == R.id.action_edit_playorder) {
            startActivity(new Intent(getActivity(), SubMainActivity.class)
                    .putExtra("fragment.name", "fragment.name.edit.playlist"));
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two paired, so events reach the
        // fragment only between resume and pause.
        EventBus.getDefault().register(this);
        if (isMainActivity()) {
            ((MainActivity) getActivity()).addPageListener(this);
        }
        // Reloading on every resume picks up changes made while the page was paused, for example
        // in the play-order editor.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        if (isMainActivity()) {
            ((MainActivity) getActivity()).removePageListener(this);
        }
    }

    @Override
    public void onEvent(MediaControlEvent event) {
        super.onEvent(event);
        // The posted Runnable runs later than the event. By then the fragment may have paused or
        // lost its view, so it checks both the adapter and isResumed first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && isResumed()) {
                    reload();
                }
            }
        });
    }

    /**
     * The whole list is built before the adapter is cleared and refilled, and rows keep the order
     * PlayOrderHelper returns. An empty play order leaves the list empty.
     */
    private void reload() {
        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        for (Track track : PlayOrderHelper.getTracks(getActivity())) {
            items.add(new RecyclerItem(track));
        }
        adapter.clear();
        adapter.addAll(items);
    }
}
