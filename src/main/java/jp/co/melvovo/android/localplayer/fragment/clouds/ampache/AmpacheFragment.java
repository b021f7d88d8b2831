/*
 * Shows an Ampache server's library as a browsable list on one view-pager page. A background
 * AmpacheLoader reports progress, results and errors to loaderHandler, which fills the
 * AmpacheAdapter and restores the scroll position. Tapping an album, artist, playlist or tag row
 * stores it in currentItem and reloads, and each new loader is built from currentItem and
 * searchQuery; a back press or a header row clears currentItem. Play, add and cache actions hand
 * rows to tasks that use itemSelector to turn containers into song lists, paging the server and
 * caching songs in the content provider. Multi-select mode, a per-row quick-action popup and the
 * menu search view all share the selection and search fields.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Toast;

import com.kayosystem.android.quickaction.ActionItem;
import com.kayosystem.android.quickaction.QuickAction;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.clouds.ampache.AmpacheAuthActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.core.bean.SearchHint;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SpaceItem;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.core.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.IndexableRecylerView;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheObject;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdateRatingEvent;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaSelectActionTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

import android.content.ContentProviderOperation;
import android.database.Cursor;

/**
 * Fragment for one pager page. It implements SaveStateFragment (saveState always returns null
 * here) and ViewPagerDragListener so a running selection can be ended when the user drags away
 * from this page.
 */
public class AmpacheFragment extends BaseFragment implements
        MainActivity.SaveStateFragment, MainActivity.ViewPagerDragListener {

    static final String TAG = AmpacheFragment.class.getSimpleName();

    /**
     * Search item in the options menu. It is set in onCreateOptionsMenu, and setSearchQuery and
     * closeSearchView expand and collapse it.
     */
    private MenuItem searchMenuItem;
    /**
     * True only while setSearchQuery expands the search view, so onQueryTextChange ignores any
     * text change the expansion triggers.
     */
    boolean expandingSearch;
    /**
     * True only while the search view is being cleared on purpose (collapse, close button,
     * closeSearchView). Only while it is set does clearing the text to empty reset searchQuery.
     */
    boolean collapsingSearch;
    private View rootView;
    /**
     * Progress view. It is shown when a drill-down starts or when message 1100 arrives, and hidden
     * by message 1101.
     */
    View loadingIndicator;
    RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    AmpacheAdapter adapter;
    ItemSelectionSupport selectionSupport;
    /**
     * Obtained from the application in onAttach. initLoader and loadSongs use it, so it must be
     * set before any loader is created.
     */
    AmpacheService ampacheService;
    /**
     * Non-null exactly while multi-select mode is active. Click, back and drag handling all branch
     * on it.
     */
    ActionMode actionMode;
    /**
     * Popup shown from a row's option button. Its position field records which row it was opened
     * for.
     */
    QuickAction quickAction;
    /**
     * The single running loader, or null. initLoader creates it only when this is null, and
     * destroyLoader cancels it and clears it.
     */
    private AmpacheLoader loader;
    SearchView searchView;
    /**
     * Container row being browsed (album, artist, playlist or tag). A null value means the
     * top-level list, as isTopLevel checks.
     */
    RecyclerItem currentItem;
    /**
     * Scroll position of the top-level list, saved just before drilling into a container.
     * restoreSavedState applies it once, when currentItem is null again.
     */
    Parcelable savedListState;
    /**
     * Current search text. It stays null until the user searches or picks a date, and while it is
     * unknown to MiscUtils.isUnknown the list counts as unfiltered.
     */
    String searchQuery = null;

    /**
     * Creates the fragment for a pager page, with the page index stored in the arguments under
     * "ARG_PAGE_POSITION".
     */
    public static AmpacheFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        AmpacheFragment fragment = new AmpacheFragment();
        fragment.setArguments(args);
 		return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        // The inflated view is kept across onCreateView calls. It must be removed from its old
        // parent first (if the framework has not already), because a View with a parent cannot be
        // added to another.
        if (rootView != null) {
            // reuse the view created before
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            // First creation only: builds the list, its adapter, selection support, click handlers
            // and the quick-action popup. Later calls return the same view with all of these still
            // attached.
            rootView = inflater.inflate(getLayoutId(), container, false);
            this.loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);

            itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);

            // The selection support is shared with the adapter and later drives every
            // checked-state query in this class.
            selectionSupport = ItemSelectionSupport.addTo(recyclerView);
            adapter = new AmpacheAdapter(AmpacheFragment.this,
                    createHeaderPadding(inflater));
            adapter.setItemSelection(selectionSupport);
            recyclerView.setAdapter(adapter);
            ((IndexableRecylerView) recyclerView).setFastScrollEnabled(true);

            ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            // Tap handling. In selection mode a tap toggles the row; otherwise the row's data type
            // picks the action.
            itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView parent, View child, int position,
                        long id) {
                    Log.d(TAG, "onItemClick:" + position);
                    if (actionMode != null) {
                        toggleChecked(position);
                    } else {
                        RecyclerItem item = adapter.getItem(position);
                        if (item != null) {
                            // Container rows (album, artist, playlist, tag) are all handled alike:
                            // show the spinner, remember the row as currentItem, save the scroll
                            // position so going back can restore it, then request a reload for the
                            // new level.
                            if (item.getData() instanceof AmpacheAlbum) {
                                loadingIndicator.setVisibility(View.VISIBLE);
                                currentItem = item;
                                savedListState = layoutManager.onSaveInstanceState();
                                reloadIfStale();
                            } else if (item.getData() instanceof AmpacheArtist) {
                                loadingIndicator.setVisibility(View.VISIBLE);
                                currentItem = item;
                                savedListState = layoutManager.onSaveInstanceState();
                                reloadIfStale();
                            } else if (item.getData() instanceof AmpachePlaylist) {
                                loadingIndicator.setVisibility(View.VISIBLE);
                                currentItem = item;
                                savedListState = layoutManager.onSaveInstanceState();
                                reloadIfStale();
                            } else if (item.getData() instanceof AmpacheTag) {
                                loadingIndicator.setVisibility(View.VISIBLE);
                                currentItem = item;
                                savedListState = layoutManager.onSaveInstanceState();
                                reloadIfStale();
                            } else if (item.getData() instanceof AmpacheVideo) {
                                // Videos are not queued. They are handed to an external player.
                                playVideo((AmpacheVideo) item.getData());
                            } else if (item.getData() instanceof AmpacheSong) {
                                // A single song is added to the play order through itemSelector,
                                // which returns a song row as it is.
                                new RegisterPlayOrderTask(getActivity(), itemSelector).execute(item);
                            } else if (item.getData() instanceof HeaderInfo) {
                                // A header row returns to the top level, just as the back press
                                // does.
                                currentItem = null;
                                reloadIfStale();
                            } else if (item.getType() == RecyclerItemType.Index) {
                                // Tapping an index row starts selection mode with every media or
                                // file row of that section checked.
                                startSelection(position);
                            }
                        }
                    }
                }
            });
            // Option button on a row opens the quick-action popup anchored to that row. It is
            // ignored while selection mode is active.
            itemClick
                    .setOnOptionClickListener(new ItemClickSupport.OnOptionClickListener() {
                        @Override
                        public boolean onOptionClick(RecyclerView parent, View child, int position, long id) {
                            if (actionMode == null) {
                                quickAction.setPosition(position);
                                quickAction.show(child);
                                return true;
                            }
                            return false;
                        }
                    });
            // A long press starts selection mode only on media or file rows, and checks the
            // pressed row. Returning false leaves the event to other handlers.
            itemClick
                    .setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(RecyclerView parent, View child, int pos,
                                long id) {

                            if (actionMode == null) {
                                RecyclerItem item = adapter.getItem(pos);
                                if (item != null
                                        && (item.getType() == RecyclerItemType.MediaItem || item
                                        .getType() == RecyclerItemType.FileItem)) {
                                    // 選択
                                    actionMode = getToolbar().startActionMode(
                                            multiChoiceListener);
                                    selectionSupport
                                            .setChoiceMode(ItemSelectionSupport.ChoiceMode.MULTIPLE);
                                    selectionSupport.setItemChecked(pos, true);
                                    // The title shows the checked count as a plural string, for
                                    // example "1 item selected" right after the first long press.
                                    int count = selectionSupport.getCheckedItemCount();

                                    actionMode.setTitle(getResources()
                                            .getQuantityString(
                                                    R.plurals.msg_selected_item,
                                                    count, count));
                                }
                            }
                            return false;
                        }
                    });
            // The popup is built once, together with the view.
            initQuickActions();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers for pager drag callbacks so onDragging can end selection mode when this page
        // is swiped away.
        addDragListener(this);
        // Fetched here, before any lifecycle step that can create a loader.
        ampacheService = ((MyApplication) activity.getApplication()).getAmpacheService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeDragListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus delivers UpdateRatingEvent to onEvent only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public int getLayoutId() {
        return R.layout.fragment_ampache;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Paired with the register call in onResume, so the application holds this fragment only
        // while it is resumed.
        MyApplication.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        MyApplication.getInstance().register(this);
        // Reload is requested on every resume. Message 101 goes to the base class handler.
        ensureLoaded();
        handler.sendEmptyMessage(101);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Releases the loader before the base class tears down.
        releaseLoader();
        super.onDestroy();
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_ampache);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items contributed by other fragments so only this menu is shown.
        menu.clear();
        inflater.inflate(R.menu.ampache_menu, menu);

        // Reset in case a previous expansion left the flag set.
        this.expandingSearch = false;
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Query changes drive reloads. Submitting only hides the keyboard, because the text change
        // already triggered the search.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideSoftInput();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String oldText = searchQuery;
                // Changes caused by setSearchQuery expanding the view are ignored; the real query
                // follows in setQuery.
                if (expandingSearch) {
                    return true;
                }
                // Example: with searchQuery "abc", an empty text not caused by a collapse is
                // ignored and "abc" stays. With searchQuery "a", the same clear sets searchQuery
                // to "" and reloads.
                if (!collapsingSearch
                        && oldText != null
                        && oldText.length() > 1 && newText.isEmpty()) {
                    // keep the current query when the text is cleared outside of a collapse
                    return true;
                }

                // Repeated notifications with unchanged text do not reload.
                if (oldText != null && oldText.equals(newText)) {
                    return true;
                }

                // Any other change becomes the new query and triggers a reload of the list.
                searchQuery = newText;
                reloadIfStale();
                return true;
            }
        });
        // Expansion is always allowed. Collapse clears the text with collapsingSearch set, so
        // searchQuery is reset by the text listener.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // clearing the text here also clears the current query
                collapsingSearch = true;
                searchView.setQuery("", false);
                collapsingSearch = false;
                return true;
            }
        });
        // On focus the keyboard is shown. Losing focus with empty text collapses the search view.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showSoftInput(view.findFocus());
                } else {
                    if (searchView.getQuery().length() == 0) {
                        closeSearchView();
                    }
                }
            }
        });
        // The close button is looked up by its resource name in the app package so a custom click
        // handler can replace the default one.
        int resid = searchView.getContext().getResources().getIdentifier(
                "jp.co.melvovo.android.localplayer.free:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(resid);
        // Clears the query (with collapsingSearch set so the empty text takes effect) but keeps
        // the search view open and focused for new input.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapsingSearch = true;
                searchView.setQuery("", false);
                collapsingSearch = false;
                if (!searchView.hasFocus()) {
                    searchView.requestFocus();
                }
            }
        });


        // The menu is rebuilt after configuration changes; this puts a previous query back into
        // the new search view without losing it.
        if (!MiscUtils.isUnknown(searchQuery)) {
            setSearchQuery(searchQuery);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Category choices appear only at the top level. The stored category picks the checked
        // item: 0 album, 1 artist, 2 playlist, 3 song, 4 video. Any other value leaves none
        // checked.
        if (isTopLevel()) {
            menu.setGroupVisible(R.id.categoryGroup, true);
            switch (settings.getAmpacheCategory()) {
                case 0:
                    menu.findItem(R.id.action_category_type_album).setChecked(true);
                    break;
                case 1:
                    menu.findItem(R.id.action_category_type_artist).setChecked(true);
                    break;
                case 2:
                    menu.findItem(R.id.action_category_type_playlist).setChecked(true);
                    break;
                case 3:
                    menu.findItem(R.id.action_category_type_song).setChecked(true);
                    break;
                case 4:
                    menu.findItem(R.id.action_category_type_video).setChecked(true);
                    break;
            }
        } else {
            menu.setGroupVisible(R.id.categoryGroup, false);
        }
        // Inside MainActivity the set-home and Ampache settings entries are hidden.
        if (isMainActivity()) {
            MenuItem item = menu.findItem(R.id.action_set_home);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.action_ampache_settings);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Menu "select" starts selection mode with every MediaItem row checked. FileItem rows
            // are not included here, unlike startSelection(-1).
            case R.id.action_select:
                if (actionMode == null) {
                    actionMode = getToolbar().startActionMode(multiChoiceListener);
                    selectionSupport.setChoiceMode(ItemSelectionSupport.ChoiceMode.MULTIPLE);
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        RecyclerItem checked_item = adapter.getItem(i);
                        if (checked_item != null && checked_item.getType() == RecyclerItemType.MediaItem) {
                            selectionSupport.setItemChecked(i, true);
                        }
                    }
                    int count = selectionSupport.getCheckedItemCount();
                    actionMode.setTitle(getResources()
                            .getQuantityString(R.plurals.msg_selected_item, count, count));
                }
                handled = true;
                break;
            // Opens the Ampache login screen. handled stays false, so this case returns false.
            case R.id.action_ampache_settings:
                startActivity(new Intent(getActivity(), AmpacheAuthActivity.class));
                break;
            // Each category case stores its number, as listed in onPrepareOptionsMenu, then
            // requests a reload.
            case R.id.action_category_type_album:
                settings.setAmpacheCategory(0);
                reloadIfStale();
                handled = true;
                break;
            case R.id.action_category_type_artist:
                settings.setAmpacheCategory(1);
                reloadIfStale();
                handled = true;
                break;
            case R.id.action_category_type_playlist:
                settings.setAmpacheCategory(2);
                reloadIfStale();
                handled = true;
                break;
            case R.id.action_category_type_song:
                settings.setAmpacheCategory(3);
                reloadIfStale();
                handled = true;
                break;
            case R.id.action_category_type_video:
                settings.setAmpacheCategory(4);
                reloadIfStale();
                handled = true;
                break;
            case R.id.action_pick_date:
                showDatePicker();
                handled = true;
                break;
            // Reload asks for confirmation first, because confirming deletes the cached Ampache
            // tables.
            case R.id.action_reload:
                showResetDatabaseDialog();
                handled = true;
                break;
            case R.id.action_set_home:
                settings.setHomeType(4);
                restartApp();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result for request code 1000 closes the hosting activity.
        if (requestCode == 1000 && resultCode != Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onDragging() {
        LogUtil.d(TAG, "onDragging #" + pageNumber);
        // While the pager is being dragged and this page is no longer visible, any running
        // selection is ended so its action mode does not stay on screen over another page.
        if (!isPageVisible() && actionMode != null) {
            endSelection();
        }
    }

    @Override
    public void onSettling(int state) {
        LogUtil.d(TAG, "onSettling");
    }

    @Override
    public void onPageIdle() {
        LogUtil.d(TAG, "onPageIdle #" + pageNumber);
    }

    @Override
    public Bundle saveState() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are handled only when this page is the visible one.
        return isPageVisible() ? handleBackPressed() : false;
    }

    /**
     * Back order: first leave selection mode, then leave the drill-down level (reloading the top
     * level). Returns false at the top level so the activity handles the back press.
     */
    public boolean handleBackPressed() {
        if (actionMode != null) {
            endSelection();
            return true;
        } else if (currentItem != null) {
            currentItem = null;
            reloadIfStale();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called for taps in selection mode. Tapping an index row flips the checked state of every
     * following media or file row up to the next other row.
     */
    public void toggleChecked(int pos) {
        RecyclerItem item = adapter.getItem(pos);
        if (item.getType() == RecyclerItemType.Index) {
            // Example: index at position 3, media rows at 4 to 6, another index at 7. Rows 4, 5
            // and 6 are flipped and the loop stops at 7.
            for (int i = pos + 1; i < adapter.getItemCount(); i++) {
                RecyclerItem subitem = adapter.getItem(i);
                if (subitem != null
                        && (subitem.getType() == RecyclerItemType.MediaItem || subitem
                        .getType() == RecyclerItemType.FileItem)) {
                    boolean checked = selectionSupport.isItemChecked(i);
                    selectionSupport.setItemChecked(i, !checked);
                } else {
                    break;
                }
            }
            int count = selectionSupport.getCheckedItemCount();
            // If fewer than two rows remain checked after the flip, the selection is cleared and
            // selection mode ends instead of updating the title.
            if (count < 2) {
                selectionSupport.clearChoices();
                actionMode.finish();
                actionMode = null;
            } else {
                actionMode.setTitle(getResources()
                        .getQuantityString(
                                R.plurals.msg_selected_item,
                                count, count));
            }
        } else if (item.getType() == RecyclerItemType.MediaItem || item.getType() == RecyclerItemType.FileItem) {
            // For a media or file row this branch only reads the state and refreshes the title
            // with the current checked count.
            boolean checked = selectionSupport.isItemChecked(pos);
            Log.d(TAG, "setItemChecked:" + checked);
            int count = selectionSupport.getCheckedItemCount();
            actionMode.setTitle(getResources()
                    .getQuantityString(R.plurals.msg_selected_item,
                            count, count));
        }
    }

    /**
     * Starts selection mode if it is not active. A mode of -1 checks all media and file rows; an
     * index-row position checks that section's rows until the next other row; any other position
     * checks just that row.
     */
    public void startSelection(int mode) {
        if (actionMode == null) {
            actionMode = getToolbar().startActionMode(multiChoiceListener);
            selectionSupport.setChoiceMode(ItemSelectionSupport.ChoiceMode.MULTIPLE);
            if (mode == -1) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    RecyclerItem checked_item = adapter.getItem(i);
                    if (checked_item != null
                            && (checked_item.getType() == RecyclerItemType.MediaItem || checked_item
                            .getType() == RecyclerItemType.FileItem)) {
                        selectionSupport.setItemChecked(i, true);
                    }
                }
            } else {
                if (adapter.getItem(mode).getType() == RecyclerItemType.Index) {
                    for (int i = mode + 1; i < adapter.getItemCount(); i++) {
                        RecyclerItem subitem = adapter.getItem(i);
                        if (subitem != null
                                && (subitem.getType() == RecyclerItemType.MediaItem || subitem
                                .getType() == RecyclerItemType.FileItem)) {
                            selectionSupport.setItemChecked(i, true);
                        } else {
                            break;
                        }
                    }
                } else {
                    selectionSupport.setItemChecked(mode, true);
                }
            }
            int count = selectionSupport.getCheckedItemCount();
            actionMode.setTitle(getResources()
                    .getQuantityString(R.plurals.msg_selected_item, count, count));
        }
    }

    /**
     * Requires an active action mode. It finishes the mode, unchecks everything and turns choice
     * mode off, so taps open rows again.
     */
    public void endSelection() {
        actionMode.finish();
        selectionSupport.clearChoices();
        selectionSupport.setChoiceMode(ItemSelectionSupport.ChoiceMode.NONE);
        actionMode = null;
    }

    /**
     * Builds the row popup with play, add and rating actions. The search action item is created
     * but not added to the popup.
     */
    private void initQuickActions() {
        ActionItem rplActItem = new ActionItem(R.id.action_replace, getString(R.string.action_play),
                getResources().getDrawable(R.drawable.ic_action_play));
        ActionItem addActItem = new ActionItem(R.id.action_add, getString(R.string.action_add),
                getResources().getDrawable(R.drawable.ic_action_add));
        ActionItem ratingActItem = new ActionItem(R.id.action_rating, getString(R.string.action_rating),
                getResources().getDrawable(R.drawable.ic_action_rating));
        ActionItem schActItem = new ActionItem(R.id.action_search, getString(R.string.action_search),
                getResources().getDrawable(R.drawable.ic_action_search));
        quickAction = new QuickAction(getActivity(), 0);
        quickAction.addActionItem(rplActItem);
        quickAction.addActionItem(addActItem);
        quickAction.addActionItem(ratingActItem);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The popup reports the row through the position stored when it was shown, not
                // through pos, which is the action's index.
                int replacePos = source.getPosition();
                RecyclerItem item = adapter.getItem(replacePos);
                if (item != null) {
                    if (actionId == R.id.action_replace) {
                        replaceWithItems(item);
                    } else if (actionId == R.id.action_add) {
                        showAddOptions(new RecyclerItem[]{item});
                    } else if (actionId == R.id.action_rating) {
                        List<RecyclerItem> list = new ArrayList<>();
                        list.add(item);
                        showRatingDialog(list);
                    } else if (actionId == R.id.action_search) {
                        // Search by name. Album and artist names starting with "#" are not
                        // searched, while a song's name is always used.
                        if (item.getData() instanceof AmpacheAlbum) {
                            AmpacheAlbum album = (AmpacheAlbum) item.getData();
                            if (album.name != null && !album.name.startsWith("#")) {
                                setSearchQuery(album.name);
                            }
                        } else if (item.getData() instanceof AmpacheArtist) {
                            AmpacheArtist artist = (AmpacheArtist) item.getData();
                            if (artist.name != null && !artist.name.startsWith("#")) {
                                setSearchQuery(artist.name);
                            }
                        } else if (item.getData() instanceof AmpacheSong) {
                            AmpacheSong song = (AmpacheSong) item.getData();
                            setSearchQuery(song.getName());
                        }
                    }
                }
            }
        });
    }

    public void showRatingDialog(List<RecyclerItem> items) {
        new RatingDialog(getActivity(), items).show();
    }

    /**
     * Updates cached ratings in place after a rating change. The event names either list items or
     * song media ids, and the matched entries are removed from the event's own lists so the scan
     * can stop early.
     */
    public void onEvent(UpdateRatingEvent ev) {
        if (adapter != null && adapter.getItems() != null) {
            if (ev.getItems() != null) {
                for (RecyclerItem item : adapter.getItems()) {
                    // Example: an event with two items stops the scan as soon as both are found
                    // and removed, without walking the rest of the list.
                    if (ev.getItems().contains(item)) {
                        if (item.getData() instanceof AmpacheSong) {
                            ((AmpacheSong) item.getData()).rating = ev.getRating();
                        } else if (item.getData() instanceof AmpacheAlbum) {
                            ((AmpacheAlbum) item.getData()).rating = ev.getRating();
                        } else if (item.getData() instanceof AmpacheArtist) {
                            ((AmpacheArtist) item.getData()).rating = ev.getRating();
                        }
                        ev.getItems().remove(item);
                    }
                    if (ev.getItems().size() == 0) {
                        break;
                    }
                }
            } else if (ev.getUris() != null) {
                for (RecyclerItem item : adapter.getItems()) {
                    if (item.getData() instanceof AmpacheSong) {
                        AmpacheSong song = (AmpacheSong) item.getData();
                        // When only uris are given, just song rows can match, keyed by their media
                        // id.
                        if (ev.getUris().contains(song.getMediaId())) {
                            song.rating = ev.getRating();
                            ev.getUris().remove(song.getMediaId());
                        }
                    }
                    if (ev.getUris().size() == 0) {
                        break;
                    }
                }
            }
            // Message 103 makes the handler redraw the list with the new ratings.
            loaderHandler.sendEmptyMessage(103);
        }
    }

    /**
     * Asks for confirmation, then deletes the cached album, artist and song rows, ends any
     * selection and reloads from the top level.
     */
    private void showResetDatabaseDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.ampache_label_check);
        alertDialogBuilder.setMessage(R.string.ampache_label_reset_db);
        alertDialogBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAnalyticsEvent("ampache fragment", "clear ampache database", "click");
                        getActivity().getContentResolver().delete(
                                PlayOrderContentProvider.AMPACHE_ALBUM_URI, null, null);
                        getActivity().getContentResolver().delete(
                                PlayOrderContentProvider.AMPACHE_ARTIST_URI, null, null);
                        getActivity().getContentResolver().delete(
                                PlayOrderContentProvider.AMPACHE_SONG_URI, null, null);
                        if (actionMode != null) {
                            endSelection();
                        }
                        currentItem = null;
                        reloadIfStale();
                    }
                });
        alertDialogBuilder.setNegativeButton(android.R.string.no, null);
        alertDialogBuilder.create().show();
    }

    @Override
    public void onTrackCleared() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies scroll state in two steps: first a bundle from takeSavedState under "layoutManager",
     * then, only at the top level, the position saved before a drill-down. The latter is used once
     * and then cleared.
     */
    final void restoreSavedState() {
        LogUtil.d(TAG, "restoreSavedState #" + pageNumber);
        Bundle savedState = takeSavedState();
        if (savedState != null && savedState.containsKey("layoutManager")) {
            layoutManager.onRestoreInstanceState(savedState.getParcelable("layoutManager"));
        }
        if (currentItem == null && savedListState != null) {
            layoutManager.onRestoreInstanceState(savedListState);
            savedListState = null;
        }
    }

    /**
     * Expands the search item with expandingSearch set so the expansion's text change is skipped,
     * then sets the query with submit true. That runs the text listener, which stores searchQuery
     * and reloads. Clearing focus keeps the keyboard closed.
     */
    private void setSearchQuery(String query) {
        LogUtil.d(TAG, "closeSearchView");
        expandingSearch = true;
        LogUtil.d(TAG, "expandActionView=" + MenuItemCompat.expandActionView(searchMenuItem));
        expandingSearch = false;
        searchView.setQuery(query, true);
        searchView.clearFocus();
    }

    /**
     * Collapsing runs onMenuItemActionCollapse, which clears the text and so resets searchQuery.
     */
    final void closeSearchView() {
        LogUtil.d(TAG, "closeSearchView");
        collapsingSearch = true;
        LogUtil.d(TAG, "collapseActionView=" + MenuItemCompat.collapseActionView(searchMenuItem));
        collapsingSearch = false;
    }

    private void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard calls are skipped when the search view has not been created yet.
        if (searchView != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    final void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searchView != null)
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * True only when there is no usable search query and no drill-down row. This decides whether
     * category choices are shown.
     */
    public boolean isTopLevel() {
        if (MiscUtils.isUnknown(searchQuery) && currentItem == null) {
            return true;
        }
        return false;
    }

    /**
     * Uses the device's locale date format, so a date picked in showDatePicker and a search text
     * parse and format the same way.
     */
    final DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(getActivity());
    }

    /**
     * Opens a date picker prefilled from the search text when it parses as a date in that format.
     * Any parse failure is ignored and today's date is used.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        if (!MiscUtils.isUnknown(searchQuery)) {
            try {
                Date d = getDateFormat().parse(searchQuery);
                now.setTime(d);
            } catch (Exception e) {
            }
        }
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                android.R.style.Theme_Black_NoTitleBar,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked date is formatted into searchQuery, the drill-down is left
                        // and the text is placed in the search view before the reload.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        searchQuery = getDateFormat().format(c.getTime());
                        currentItem = null;
                        setSearchQuery(searchQuery);
                        reloadIfStale();
                    }
                }, year, month, day);
        dialog.show();
    }

    private void playVideo(AmpacheVideo video) {
        Intent serviceIntent = new Intent(getActivity(), MediaPlayerService.class);
        serviceIntent.setAction("stop");
        getActivity().startService(serviceIntent);

        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = Uri.parse(video.url);
        String mime = "video/*";

        if (!MiscUtils.isUnknown(video.mimeType)) {
            if (video.mimeType.endsWith("quicktime")) {
                mime = "video/mp4";
            } else {
                mime = video.mimeType;
            }
        }

        playIntent.setDataAndType(uri, mime);

        // With no app to handle the intent, a toast names the MIME type instead of crashing.
        try {
            startActivity(playIntent);
        } catch (Exception e) {
            String message = String.format(getString(R.string.fmt_intent_error), mime);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives loader reports on the main thread. Except for 103, every message is dropped when
     * the fragment is detached or hidden, so UI updates never touch a gone activity.
     */
    Handler loaderHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // 1102 carries a SearchResult. Its rows go to the adapter, the result also feeds the
            // fast-scroll index, and then the scroll state is restored.
            if (msg.what == 1102) {
                if (getActivity() == null || !isVisible()) {
                    return false;
                }
                SearchResult result = (SearchResult) msg.obj;
                adapter.setItems(result.displayItems);
                ((IndexableRecylerView) recyclerView).setIndexAdapter(result);
                adapter.notifyDataSetChanged();
                restoreSavedState();
            } else if (msg.what == 1103) {
                if (getActivity() == null || !isVisible()) {
                    return false;
                }
                Exception e = (Exception) msg.obj;
                if (!MiscUtils.isUnknown(e.getMessage())) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (msg.what == 1100) {
                if (getActivity() == null || !isVisible()) {
                    return false;
                }
                getActivity().setProgressBarIndeterminateVisibility(true);
                loadingIndicator.setVisibility(View.VISIBLE);

            } else if (msg.what == 1101) {
                if (getActivity() == null || !isVisible()) {
                    return false;
                }
                getActivity().setProgressBarIndeterminateVisibility(false);
                loadingIndicator.setVisibility(View.GONE);
                // A spacer row is appended after each finished load, and only when the list is not
                // empty (a failed load leaves none).
                if (adapter.getItems() != null && adapter.getItems().size() > 0) {
                    adapter.getItems().add(new RecyclerItem(new SpaceItem()));
                    adapter.notifyDataSetChanged();
                }
            } else if (msg.what == 103
                    && adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    @Override
    public void restartLoader() {
        destroyLoader();
        initLoader();
    }

    @Override
    public void initLoader() {
        LogUtil.d(TAG, "startLoader:" + (loader != null));
        // At most one loader runs at a time. restartLoader destroys the current one first, so a
        // new query or drill-down item takes effect.
        if (loader == null) {
            // An unusable search text is passed to the loader as null.
            String query = null;
            if (!MiscUtils.isUnknown(searchQuery)) {
                query = searchQuery;
            }

            loader = new AmpacheLoader(getActivity(), loaderHandler, ampacheService,
                    currentItem, query, ampacheService.getLimit());
            // The loader runs on its own thread and reports back only through loaderHandler
            // messages 1100 to 1103.
            new Thread(loader).start();
        }
    }

    @Override
    public void destroyLoader() {
        LogUtil.d(TAG, "stopLoader:" + (loader != null));
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    /**
     * Collects the checked rows in position order. The position array can hold false entries for
     * rows that were unchecked, so only true values are taken.
     */
    final List<RecyclerItem> getSelectedItems() {
        SparseBooleanArray checked = selectionSupport.getCheckedItemPositions();
        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        if (checked != null && checked.size() > 0) {
            int size = checked.size();
            for (int i = 0; i < size; i++) {
                if (checked.valueAt(i)) {
                    RecyclerItem item = adapter.getItem(checked.keyAt(i));
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Expands a chosen row into playable rows for the register and cache tasks. Albums, artists
     * and playlists are fetched through loadSongs, a song row is returned as is, and any other row
     * yields an empty list.
     */
    ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            List<RecyclerItem> items = new ArrayList<RecyclerItem>();
            if (item.getData() instanceof AmpacheAlbum) {
                AmpacheAlbum album = (AmpacheAlbum) item.getData();
                AmpacheSearchHint hint = new AmpacheSearchHint();
                hint.action = "album_songs";
                hint.id = album.id;
                loadSongs(items, hint);
            } else if (item.getData() instanceof AmpacheArtist) {
                AmpacheArtist artist = (AmpacheArtist) item.getData();
                AmpacheSearchHint hint = new AmpacheSearchHint();
                hint.action = "artist_songs";
                hint.id = artist.id;
                loadSongs(items, hint);
            } else if (item.getData() instanceof AmpacheSong) {
                items.add(item);
            } else if (item.getData() instanceof AmpachePlaylist) {
                AmpachePlaylist playlist = (AmpachePlaylist) item.getData();
                AmpacheSearchHint hint = new AmpacheSearchHint();
                hint.action = "playlist_songs";
                hint.id = playlist.id;
                loadSongs(items, hint);
            }
            return items;
        }

        // downloads the songs page by page into the local table, then reads them back as tracks
        public void loadSongs(List<RecyclerItem> items, SearchHint hint) {

            AmpacheSearchHint searchHint = (AmpacheSearchHint) hint;
            LogUtil.d(TAG, "OnOrderMedia:" + searchHint.action + ":" + searchHint.id);

            // Every song fetched in this call is kept here. Playlist results are built from it,
            // and it supplies the paging offset for playlists.
            List<AmpacheSong> playlistSongs = new ArrayList<AmpacheSong>();
            try {
                boolean loop = true;
                while (loop) {
                    // For albums and artists the offset is the number of songs already stored for
                    // that id and database id, so songs cached before are not fetched again.
                    int offset = 0;

                    if(searchHint.action.equals("album_songs")) {
                        offset = CacheIndexHelper.getCount(getActivity(), PlayOrderContentProvider.AMPACHE_SONG_URI,
                                "f_album_id= ? AND f_dbid = ?",
                                new String[]{searchHint.id, ampacheService.getDatabaseId()});
                    } else if (searchHint.action.equals("artist_songs")) {
                        offset = CacheIndexHelper.getCount(getActivity(), PlayOrderContentProvider.AMPACHE_SONG_URI,
                                "f_artist_id= ? AND f_dbid = ?",
                                new String[]{searchHint.id, ampacheService.getDatabaseId()});
                    } else {
                        // Playlist songs are not stored by playlist: the page follows those fetched.
                        offset = playlistSongs.size();
                    }

                    // Example: limit 100, album with 250 songs, none cached. The requests use
                    // offsets 0, 100 and 200, return 100, 100 and 50 songs, and the loop stops
                    // after the short page.
                    AmpacheService.AmpacheHandler response = ampacheService.request(searchHint.action, searchHint.id, offset,
                            ampacheService.getLimit());
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    if (response != null) {
                        LogUtil.d(TAG, "get count=" + response.objects.size());
                        Iterator<AmpacheObject> iterator = response.objects.iterator();
                        while (iterator.hasNext()) {
                            AmpacheSong song = (AmpacheSong) iterator.next();
                            // Each song gets a stream URI made of the stream cache scheme, the
                            // database id and the song id, and is queued for insertion into the
                            // local song table.
                            song.setUri(StreamCacheClient.SCHEME + "://" + ampacheService.getDatabaseId() + "/" + song.id);
                            PlayOrderHelper.addSongOperation(getActivity(), ops, ampacheService.getDatabaseId(), song);
                            playlistSongs.add(song);
                        }
                        if (ops.size() > 0) {
                            // All inserts for one page are applied as a single batch before the
                            // next offset is counted, because the album and artist offsets depend
                            // on these rows.
                            getActivity().getContentResolver().applyBatch(
                                    "jp.co.melvovo.android.localplayer.free.playorder", ops);
                        }

                        // A page shorter than the limit ends paging. A null response also ends it.
                        loop = (response.objects.size() >= ampacheService.getLimit());
                    } else {
                        loop = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while fetching or storing is reported as message 1103, and the
                // method returns with nothing added to items.
                loaderHandler.sendMessage(loaderHandler.obtainMessage(1103, e));
                return;
            }

            Cursor cursor = null;
            try {
                // Playlists use the fetched songs in server order. Albums are read back from the
                // table ordered by track, and artists by album then track.
                if (searchHint.action.equals("playlist_songs")) {
                    for (AmpacheSong song : playlistSongs) {
                        items.add(new RecyclerItem(song));
                    }
                } else if (searchHint.action.equals("album_songs")) {
                    cursor = getActivity().getContentResolver().query(
                            PlayOrderContentProvider.AMPACHE_SONG_URI, new String[]{
                                    "f_id",
                                    "f_name",
                                    "f_artist",
                                    "f_album",
                                    "f_art",
                                    "f_duration",
                                    "f_album_id"
                            }, "f_album_id= ?",
                                    new String[]{searchHint.id}, "f_track");
                } else {
                    cursor = getActivity().getContentResolver().query(
                            PlayOrderContentProvider.AMPACHE_SONG_URI, new String[]{
                                    "f_id",
                                    "f_name",
                                    "f_artist",
                                    "f_album",
                                    "f_art",
                                    "f_duration",
                                    "f_album_id"
                            }, "f_artist_id= ?",
                                    new String[]{searchHint.id}, "f_album,f_track");
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each row becomes a Track with the same stream URI form, a fixed
                        // "audio/mpeg" type, size 0 and track number 0.
                        Track track = new Track();
                        long _id = cursor.getLong(0);
                        track.setUri(StreamCacheClient.SCHEME + "://" + ampacheService.getDatabaseId() + "/" + _id);
                        track.setTitle(cursor.getString(1));
                        track.setArtist(cursor.getString(2));
                        track.setAlbum(cursor.getString(3));
                        track.setAlbumArt(cursor.getString(4));
                        track.setMimeType("audio/mpeg");
                        track.setSize(0L);
                        track.setDuration(cursor.getLong(5));
                        track.setTrackNo(0);
                        items.add(new RecyclerItem(track));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while reading back is also reported as 1103. Rows added before the
                // failure stay in items.
                loaderHandler.sendMessage(loaderHandler.obtainMessage(1103, e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    /**
     * Selection mode callbacks. Each action takes the checked rows, runs the matching operation
     * when at least one is checked, and then finishes the mode.
     */
    AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.ampache_selection_menu,
                    menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_add: {
                    List<RecyclerItem> list = getSelectedItems();
                    if (list.size() > 0) {
                        showAddOptions(list.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
                case R.id.action_replace: {
                    List<RecyclerItem> list = getSelectedItems();
                    if (list.size() > 0) {
                        replaceWithItems(list.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
                case R.id.action_make_cache: {
                    List<RecyclerItem> list = getSelectedItems();
                    if (list.size() > 0) {
                        makeCache(list.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Finishing the mode in any way clears the checked rows and resets choice mode.
            endSelection();
        }
    };

    /**
     * Replaces the play order with the expanded rows. After registering, an unknown uuid inside
     * SubMainActivity closes that activity; otherwise an active search is closed.
     */
    private void replaceWithItems(RecyclerItem... items) {
        new RegisterPlayOrderTask(getActivity(), itemSelector, null, RegisterType.Replace) {
            @Override
            protected void onPostExecute(String uuid) {
                onRegistered(uuid);
            }

            @Override
            protected void onRegistered(String uuid) {
                super.onRegistered(uuid);
                if (MiscUtils.isUnknown(uuid) && getActivity() instanceof SubMainActivity) {
                    getActivity().finish();
                } else if(!MiscUtils.isUnknown(searchQuery)) {
                    closeSearchView();
                }
            }
        }.execute(items);
    }

    /**
     * Offers three choices: append to the play order (0), insert into it (1), or write to an index
     * file (2). The first two share the post-registration handling of replaceWithItems.
     */
    public void showAddOptions(RecyclerItem[] items) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm",
                Locale.US);
        final RecyclerItem[] lastitem = items;
        final SimpleDateFormat format = sdf;
        CharSequence[] vals = {
                getString(R.string.label_add_to_playorder),
                getString(R.string.label_insert_to_playorder),
                getString(R.string.label_add_to_file) };
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setItems(vals, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0 || which == 1) {
                    new RegisterPlayOrderTask(getActivity(), itemSelector, null, which == 0 ? RegisterType.Add : RegisterType.Insert) {
                        @Override
                        protected void onPostExecute(String uuid) {
                            onRegistered(uuid);
                        }

                        @Override
                        protected void onRegistered(String uuid) {
                            super.onRegistered(uuid);
                            if (MiscUtils.isUnknown(uuid) && getActivity() instanceof SubMainActivity) {
                                getActivity().finish();
                            } else if(!MiscUtils.isUnknown(searchQuery)) {
                                closeSearchView();
                            }
                        }
                    }.execute(lastitem);
                } else if (which == 2) {
                    // The suggested file name is "playlist" plus a 12-digit
                    // year-month-day-hour-minute stamp and ".index", placed in the app's base
                    // directory.
                    String filename = "playlist" + format.format(new Date()) + ".index";
                    IndexFileSelectDialog dialog2 = IndexFileSelectDialog
                            .newInstance(
                                    Environments.getBaseDirectory(getActivity())
                                            .getAbsolutePath(),
                                    filename);
                    dialog2.show(getFragmentManager(),
                            "dialog");
                    dialog2.setCallback(new IndexFileSelectDialog.FolderSelectDialogCallback() {
                        @Override
                        public void onFileSelected(File file) {
                        // After the user picks a file, the rows are expanded through itemSelector
                        // and added to that file, with the same post-registration handling.
                        new RegisterPlaylistTask(getActivity(), itemSelector, null, file, RegisterType.Add) {
                            @Override
                            protected void onPostExecute(String uuid) {
                                onRegistered(uuid);
                            }

                            @Override
                            protected void onRegistered(String uuid) {
                                super.onRegistered(uuid);
                                if (MiscUtils.isUnknown(uuid) && getActivity() instanceof SubMainActivity) {
                                    getActivity().finish();
                                } else if(!MiscUtils.isUnknown(searchQuery)) {
                                    closeSearchView();
                                }
                            }
                        }.execute(lastitem);
                        }
                    });
                }
            }
        });
        builder.create().show();
    }

    private void makeCache(RecyclerItem[] items) {
        // Hands the rows, through itemSelector, to MediaSelectActionTask.
        new MediaSelectActionTask(getActivity(), itemSelector, null).execute(items);
    }
}
