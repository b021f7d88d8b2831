/*
 * Shows the cached music index as a grid of albums or artists, or as a list of songs, in a
 * RecyclerView whose layout manager and adapter are rebuilt from each loader result.
 * onCreateLoader builds a CachelistLoader from the search text or the drill-down album or artist,
 * and showResult then fills the adapter, picks grid or list through updateLayoutManager and
 * reapplies any saved scroll state, in that order. The search view, the category menu, the
 * quick-action popup and the multi-choice action mode all end up in reloadIfStale or in register,
 * rating, tag and delete helpers. Album and artist rows are expanded into their songs by querying
 * PlayOrderContentProvider.CACHE_INDEX_URI with hints from CachelistLoader. EventBus events for
 * cache, rating and header-button changes arrive between onStart and onStop.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.kayosystem.android.quickaction.ActionItem;
import com.kayosystem.android.quickaction.QuickAction;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.settings.MediaScanner;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchHint;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.ItemSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.IndexableRecylerView;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdateRatingEvent;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * The raw LoaderCallbacks type is why onLoadFinished and onLoaderReset take untyped Loader and
 * Object arguments and cast them.
 */
public class CachelistFragment extends ItemSelectionFragment
    implements LoaderManager.LoaderCallbacks {
  static final String TAG = CachelistFragment.class.getSimpleName();
  /**
   * Replaced with a new instance on every updateLayoutManager call and null until the first result
   * arrives, which is why saveState checks it before saving.
   */
  RecyclerView.LayoutManager layoutManager;
  /**
   * Begins as a GridRecyclerAdapter and is swapped for a ListRecyclerAdapter or back by
   * updateLayoutManager; the click and quick-action listeners read this field when they fire, so
   * they always see the current adapter.
   */
  BaseRecyclerViewAdapter<RecyclerItem> adapter;
  ItemSelectionSupport itemSelectionSupport;
  private View rootView;
  QuickAction quickAction;
  SearchView searchView;
  private MenuItem searchMenuItem;
  /**
   * True only while setSearchQuery expands the action view, so query-text callbacks raised by the
   * expansion itself set no query and start no reload.
   */
  boolean suppressQueryChange;
  /**
   * True only while collapseSearchView collapses the action view; this lets the query clearing
   * that a SearchView does on collapse pass the filter in onQueryTextChange, so queryText becomes
   * empty.
   */
  boolean suppressCollapse;
  /**
   * Album or artist being drilled into, set in onCreate from the "type" and "object" arguments;
   * when non-null, the fragment stays in list mode and hides search, the category group and
   * set-home.
   */
  @SuppressWarnings("rawtypes")
  RecyclerItem.IRecyclerItem target;

  /**
   * Divider that exists only in list mode; keeping the reference lets updateLayoutManager add it
   * once and remove it when switching back to the grid.
   */
  private RecyclerView.ItemDecoration itemDecoration;
  private View emptyView;

  /**
   * キャッシュ一覧フラグメントを作成する
   *
   * @param pageNumber
   *          ページ番号
   * @return フラグメント
   */
  public static CachelistFragment newInstance(int pageNumber) {
    // The page number is stored under "ARG_PAGE_POSITION" in the arguments Bundle.
    Bundle args = new Bundle();
    args.putInt("ARG_PAGE_POSITION", pageNumber);
    CachelistFragment itemListFragment = new CachelistFragment();
    itemListFragment.setArguments(args);
    return itemListFragment;
  }

  public static CachelistFragment newInstanceFromIntent(Intent intent) {
    CachelistFragment itemListFragment = new CachelistFragment();
    // The intent extras become the arguments, so the "type" and "object" extras put by the album
    // and artist click handler are what onCreate reads into target.
    itemListFragment.setArguments(intent.getExtras());
    return itemListFragment;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The casts hold because onCreateLoader always returns a CachelistLoader typed as
    // Loader<SearchResult>.
    showResult((Loader<SearchResult>)loader, (SearchResult)data);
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
  public AbsListView.MultiChoiceModeListener getMultiChoiceModeListener() {
    return multiChoiceListener;
  }

  @Override
  public ItemSelector getItemSelector() {
    return itemSelector;
  }

  private View loadingIndicator;

  /**
   * Action-mode menu for the checked rows. Each case reads the checked items before mode.finish(),
   * because finishing triggers onDestroyActionMode and endSelection.
   */
  private AbsListView.MultiChoiceModeListener multiChoiceListener =
      new AbsListView.MultiChoiceModeListener() {
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
        long id,
        boolean checked) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The selection menu comes from cache_selection_menu; its item ids are the same ones the
      // quick-action popup uses.
      getActivity().getMenuInflater().inflate(R.menu.cache_selection_menu, menu);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

      switch (item.getItemId()) {
        case R.id.action_add: {
          List<RecyclerItem> checked = getCheckedItems();
          if(checked.size() > 0) {
            showRegisterOptions(checked.toArray(new RecyclerItem[0]));
          }
          mode.finish();
          break;
        }
        case R.id.action_replace: {
          List<RecyclerItem> checked = getCheckedItems();
          if(checked.size() > 0) {
            replacePlayOrder(checked.toArray(new RecyclerItem[0]));
          }
          mode.finish();
          break;
        }
        case R.id.action_rating: {
          List<RecyclerItem> checked = getCheckedItems();
          if(checked.size() > 0) {
            showRatingDialog(checked);
          }
          mode.finish();
          break;
        }
        case R.id.action_tag_search: {
          // getCacheTracks expands checked albums and artists into one track per matching cache
          // row, so the cover-art search gets songs rather than groups.
          List<ITrack> checked = getCacheTracks();
          if(checked != null) {
            searchCoverArt(checked.toArray(new ITrack[0]));
          }
          mode.finish();
          break;
        }
        case R.id.action_tag_edit: {
          // Paths for the tag editor come from getCacheUris, which likewise expands albums and
          // artists into the URIs of their songs.
          String[] files = getCacheUris();
          if(files != null) {
            editTags(files);
          }
          mode.finish();
          break;
        }
        case R.id.action_delete: {
          List<RecyclerItem> checked = getCheckedItems();
          if(checked.size() > 0) {
            showCacheDeleteDialog(checked.toArray(new RecyclerItem[0]));
          }
          mode.finish();
          break;
        }
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      endSelection();
    }
  };
  private SearchResult searchResult;
  String queryText = null;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    LogUtil.debug(TAG, "onCreateView #" + pageNumber);

    // Inflate the layout for this fragment
    if (rootView != null) {
      // A view the fragment manager already removed has no parent to leave.
      if (rootView.getParent() != null) {
        ((ViewGroup)rootView.getParent()).removeView(rootView);
      }
    } else {
      // Everything below runs only on the first call: the view, adapter, selection support,
      // listeners and quick action are built once and reused for the fragment's lifetime.
      rootView = inflater.inflate(getLayoutId(), container, false);
      emptyView = rootView.findViewById(R.id.emptyView);
      loadingIndicator = rootView.findViewById(R.id.loadingIndicator);
      recyclerView = (ObservableRecyclerView)rootView.findViewById(R.id.recycler);
      // A plain linear manager is only a placeholder until the first result, when
      // updateLayoutManager installs the grid or list manager.
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      recyclerView.setScrollViewCallbacks(this);
      recyclerView.setHasFixedSize(true);
      recyclerView.setLongClickable(true);

      // The selection support is attached to the RecyclerView rather than the adapter, so it
      // survives adapter swaps; updateLayoutManager passes it to every new adapter.
      itemSelectionSupport = ItemSelectionSupport.addTo(recyclerView);
      adapter = new GridRecyclerAdapter(this, createHeaderPadding(inflater));
      adapter.setItemSelection(itemSelectionSupport);
      recyclerView.setAdapter(adapter);
      ((IndexableRecylerView)recyclerView).setFastScrollEnabled(true);

      ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
      // In action mode a tap toggles the row's checked state. Otherwise an album or artist opens
      // SubMainActivity with the extras onCreate expects, a Cache row is registered to the play
      // order, and an Index row starts a selection.
      itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

        @Override
        public void onItemClick(RecyclerView parent, View view, int position, long id) {
          Log.d(TAG, "onItemClick:" + position);
          if (getActionMode() != null) {
            toggleItemChecked(position);
          } else {
            RecyclerItem item = adapter.getItem(position);
            if (item != null) {
              if (item.getData() instanceof AlbumInfo) {
                Intent i = new Intent(getActivity(), SubMainActivity.class);
                i.putExtra("fragment.name", "fragment.name.cached");
                i.putExtra("type", "AlbumInfo");
                i.putExtra("object", (AlbumInfo)item.getData());
                startActivity(i);
                // Saving the scroll position and query before leaving lets restoreState reapply
                // them on the next showResult.
                setSavedState(saveState());
              } else if (item.getData() instanceof ArtistInfo) {
                Intent i = new Intent(getActivity(), SubMainActivity.class);
                i.putExtra("fragment.name", "fragment.name.cached");
                i.putExtra("type", "ArtistInfo");
                i.putExtra("object", (ArtistInfo)item.getData());
                startActivity(i);
                setSavedState(saveState());
              } else if (item.getData() instanceof Cache) {
                RegisterPlayOrderTask task =
                    new RegisterPlayOrderTask(getActivity(), itemSelector);
                // The task receives itemSelector, the hook that turns an album or artist row into
                // its song rows.
                task.execute(item);
              } else if (item.getType() == RecyclerItem.RecyclerItemType.Index) {
                startSelection(position);
              }
            }
          }
        }
      });
      // The popup is offered only outside action mode; storing the adapter position in quickAction
      // is how its click listener later finds the row.
      itemClick.setOnOptionClickListener(new ItemClickSupport.OnOptionClickListener() {
        @Override
        public boolean onOptionClick(RecyclerView parent, View view, int position, long id) {
          if (getActionMode() == null) {
            quickAction.setPosition(position);
            quickAction.show(view);
            return true;
          } else {
            return false;
          }
        }
      });

      // A long press starts a selection at that row unless it is already checked, and always
      // consumes the event.
      itemClick.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
          if(!itemSelectionSupport.isItemChecked(position)) {
            startSelection(position);
          }
          return true;
        }
      });

      View buttonScan = rootView.findViewById(R.id.buttonMediaScan);
      // The scan button runs MediaScanner on the current activity.
      buttonScan.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MediaScanner task = new MediaScanner(getActivity());
          task.execute();
        }
      });

      setupQuickAction();
    }
    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Registration here is paired with removeDragListener in onDetach, so the fragment takes part
    // only while attached.
    addDragListener(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    removeDragListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // With greenrobot EventBus, the onEvent methods below are called on the posting thread, and
    // only between this register call and the unregister in onStop.
    de.greenrobot.event.EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    de.greenrobot.event.EventBus.getDefault().unregister(this);
  }

  public int getLayoutId() {
    return R.layout.fragment_cachelist;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // target must be set before ensureLoaded, because onCreateLoader passes it to CachelistLoader
    // whenever there is no search text.
    if (getArguments() != null && getArguments().containsKey("type")) {
      String type = getArguments().getString("type");
      if ("AlbumInfo".equals(type)) {
        target = (AlbumInfo)getArguments().getParcelable("object");
      } else if ("ArtistInfo".equals(type)) {
        target = (ArtistInfo)getArguments().getParcelable("object");
      }
    }

    ensureLoaded();
    handler.sendEmptyMessage(101);
  }

  @Override
  public void onPause() {
    super.onPause();

    LogUtil.debug(TAG, "onPause #" + pageNumber);
    // Registration with MyApplication lasts only from onResume to onPause.
    MyApplication.getInstance().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtil.debug(TAG, "onResume #" + pageNumber);
    MyApplication.getInstance().register(this);
  }

  @Override
  public void onDestroy() {
    // The loader is released before the superclass tears the fragment down.
    releaseLoader();
    super.onDestroy();
  }

  @Override
  public String getAppName(Context applicationContext) {
    return applicationContext.getString(R.string.label_select_cached);
  }

  private void showSoftInput(View view) {
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // The keyboard is requested only once the search view has been created in onCreateOptionsMenu.
    if (searchView != null) {
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  final void hideSoftInput() {
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    if (searchView != null) {
      imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first removes every item already in the menu, including any added before this
    // fragment, so only cachelist_menu's items remain.
    menu.clear();
    inflater.inflate(R.menu.cachelist_menu, menu);

    // Reset in case a previous menu build was interrupted between setting and clearing the flag.
    suppressQueryChange = false;

    searchMenuItem = menu.findItem(R.id.action_search);
    searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextSubmit(String query) {
        hideSoftInput();
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        String oldQuery = queryText;

        // Worked cases: with old query "abc", a change to "" outside a collapse is dropped and the
        // "abc" results stay; the same change during collapseSearchView is accepted. With old
        // query "a", clearing to "" is accepted. Any non-empty new text is accepted unless
        // expansion is in progress.
        if (!suppressQueryChange &&
            (suppressCollapse || oldQuery == null || oldQuery.length() <= 1 || !newText.isEmpty())) {
          // Ignore changes made while expanding, and the clearing of a longer query unless collapsing
          if (oldQuery == null || !oldQuery.equals(newText)) {
            queryText = newText;
            reloadIfStale();
          }
        }
        return true;
      }
    });
    // Returning true from both callbacks lets the search item expand and collapse normally.
    MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
      }
    });
    // Gaining focus shows the keyboard; losing focus with an empty query collapses the search
    // view, so an abandoned empty search does not stay open.
    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          showSoftInput(v.findFocus());
        } else {
          if (searchView.getQuery().length() == 0) {
            collapseSearchView();
          }
        }
      }
    });

    // The close button is found by resource name at run time; if no view matches, the null check
    // below leaves the SearchView's default close behaviour unchanged.
    int closeButtonId =
        searchView.getContext().getResources().getIdentifier(
            "jp.co.melvovo.android.localplayer.free:id/search_close_btn", null, null);
    ImageView closeButtonImage = (ImageView)searchView.findViewById(closeButtonId);
    if (closeButtonImage != null) {
      // An empty field collapses the search; otherwise the text is cleared, and onQueryTextChange
      // then receives "".
      closeButtonImage.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          EditText et = (EditText)searchView.findViewById(R.id.search_src_text);
          if (et.getText().length() == 0) {
            collapseSearchView();
          } else {
            et.setText("");
          }
        }
      });
    }

    // When the menu is rebuilt with an active query, the search view is expanded again and the
    // query reapplied, so the visible field matches the listed results.
    if (hasSearchQuery()) {
      setSearchQuery(queryText);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // A drill-down target hides search, the category group and set-home, and shows the select
    // action always as an action.
    if (target != null) {
      MenuItem item = menu.findItem(R.id.action_search);
      item.setVisible(false);
      menu.setGroupVisible(R.id.categoryGroup, false);
      item = menu.findItem(R.id.action_select);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item = menu.findItem(R.id.action_set_home);
      item.setVisible(false);
    } else if (hasSearchQuery() || target != null) {
      menu.setGroupVisible(R.id.categoryGroup, false);
    } else {
      menu.setGroupVisible(R.id.categoryGroup, true);
      // Set the active radio button to reflect the current category
      switch (settings.getCategoryType()) {
        case 0: // Album
          menu.findItem(R.id.action_category_type_album).setChecked(true);
          break;
        case 1: // Artist
          menu.findItem(R.id.action_category_type_artist).setChecked(true);
          break;
        case 2: // Song
          menu.findItem(R.id.action_category_type_song).setChecked(true);
          break;
      }
    }

    // Hide [set home] in the main activity
    if (isMainActivity()) {
      MenuItem item = menu.findItem(R.id.action_set_home);
      if (item != null) {
        item.setVisible(false);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_select) {
      startSelection(-1);
    } else if (id == R.id.action_category_type_album) {
      settings.setCategoryType(0);
      reloadIfStale();
    } else if (id == R.id.action_category_type_artist) {
      settings.setCategoryType(1);
      reloadIfStale();
    } else if (id == R.id.action_category_type_song) {
      settings.setCategoryType(2);
      reloadIfStale();
    } else if (id == R.id.action_set_home) {
      settings.setHomeType(2);
      restartApp();
    } else {
      return false;
    }
    return true;
  }

  private boolean hasSearchQuery() {
    // An empty string counts as no query here, although onCreateLoader still chooses the query
    // loader for it because it tests only for null.
    return queryText != null && !queryText.isEmpty();
  }

  final boolean isListMode() {
    // Songs category, an active search or a drill-down target gives a single-column list;
    // otherwise albums or artists are shown as a grid.
    return settings.getCategoryType() == 2 || hasSearchQuery() || target != null;
  }

  @Override
  public void onItemsRegistered() {
    // After items are registered during a search, the search is collapsed and the query is
    // dropped.
    if (hasSearchQuery()) {
      collapseSearchView();
    }
  }

  private void setSearchQuery(String query) {
    LogUtil.debug(TAG, "closeSearchView");

    // The current layout state is kept in savedLayoutState when MiscUtils.isUnknown(queryText)
    // holds; showResult restores it under the same test once the query is gone, bringing the user
    // back to the position held before searching.
    if (MiscUtils.isUnknown(queryText)) {
      savedLayoutState = layoutManager.onSaveInstanceState();
    }

    // The flag brackets only the expansion, so query callbacks raised by expanding are ignored but
    // the setQuery call below is not.
    suppressQueryChange = true;
    LogUtil.debug(TAG, "expandActionView=" + MenuItemCompat.expandActionView(searchMenuItem));
    suppressQueryChange = false;

    // Submitting sets the text, which reaches onQueryTextChange and sets queryText, then calls
    // onQueryTextSubmit, which hides the keyboard; clearing focus with a non-empty query does not
    // collapse the view.
    searchView.setQuery(query, true);
    searchView.clearFocus();
  }

  final void collapseSearchView() {
    LogUtil.debug(TAG, "closeSearchView");
    // While the flag is set, the empty query the SearchView reports on collapse passes the filter
    // in onQueryTextChange, so queryText becomes "" and the list reloads without a search.
    suppressCollapse = true;
    LogUtil.debug(TAG, "collapseActionView=" + MenuItemCompat.collapseActionView(searchMenuItem));
    suppressCollapse = false;
  }

  public void applyRating(final RatingBar bar) {
    // Posted to the handler, so the rating is read and the filter stored after the current
    // callback returns.
    handler.post(new Runnable() {
      @Override
      public void run() {
        int mode = settings.getCategoryType();
        // List mode always stores a song filter; otherwise category 0 stores an album filter and 1
        // an artist filter, and values outside 0 to 2 change nothing.
        if (isListMode()) {
          settings.setSongRatingFilter(bar.getRating());
          reloadIfStale();
        } else {
          if (mode >= 0 && mode < 3) {
            // 全モード
            if (mode == 0) {
              settings.setAlbumRatingFilter(bar.getRating());
            } else if (mode == 1) {
              settings.setArtistRatingFilter(bar.getRating());
            } else if (mode == 2) {
              settings.setSongRatingFilter(bar.getRating());
            }
            reloadIfStale();
          }
        }
      }
    });
  }

  /**
   * Builds a new layout manager on each call and switches adapter only when its kind changes; a
   * new adapter is filled from searchResult so it is not blank until the next load.
   */
  private void updateLayoutManager() {
    if (isListMode()) {
      layoutManager = new LinearLayoutManager(getActivity());

      if (itemDecoration == null) {
        itemDecoration = new DividerItemDecoration(getActivity(), 1);
        recyclerView.addItemDecoration(itemDecoration);
      }
      ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);

      if (!(adapter instanceof ListRecyclerAdapter)) {
        adapter = new ListRecyclerAdapter(this, createHeaderPadding(LayoutInflater.from(getActivity())));
        adapter.setItemSelection(itemSelectionSupport);
        if (searchResult != null) {
          adapter.setItems(searchResult.displayItems);
        }
        recyclerView.setAdapter(adapter);
      }
    } else {
      // The grid keeps the previous grid's span count and uses 3 the first time, until the layout
      // listener below replaces it with a measured value.
      int numColumns = 3;
      if (layoutManager instanceof GridLayoutManager) {
        numColumns = ((GridLayoutManager)layoutManager).getSpanCount();
      }
      layoutManager = new GridLayoutManager(getActivity(), numColumns);

      if (itemDecoration != null) {
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = null;
      }

      // After the next layout, the span count is the width divided by grid_width, rounded up: a
      // width of 1080 px with a 320 px grid_width gives 3.375, hence 4 columns. The listener
      // removes itself, so it runs once per call.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          int spanCount = (int)Math.ceil((recyclerView.getMeasuredWidth() /
              getActivity().getResources().getDimension(R.dimen.grid_width)));
          ((GridLayoutManager)layoutManager).setSpanCount(spanCount);
        }
      });
      ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          // View types 0, 1, 2 and 5 take the full row and types 3 and 4 take one cell; any other
          // type returns -1.
          switch (adapter.getItemViewType(position)) {
            case 0:
            case 1:
            case 2:
            case 5:
              return ((GridLayoutManager)layoutManager).getSpanCount();
            case 3:
            case 4:
              return 1;
          }
          return -1;
        }
      });

      if (!(adapter instanceof GridRecyclerAdapter)) {
        adapter = new GridRecyclerAdapter(this, createHeaderPadding(LayoutInflater.from(getActivity())));
        adapter.setItemSelection(itemSelectionSupport);
        if (searchResult != null) {
          adapter.setItems(searchResult.displayItems);
        }
        recyclerView.setAdapter(adapter);
      }
    }
    // The layout manager is set last, after any adapter swap, so it lays out the adapter now
    // attached.
    recyclerView.setLayoutManager(layoutManager);
  }

  @Override
  public Loader<SearchResult> onCreateLoader(int id, Bundle loaderArgs) {
    LogUtil.debug(TAG, "CachelistState onCreateLoader");
    CachelistLoader loader;
    if (queryText != null) {
      loader = new CachelistLoader(getActivity(), queryText);
    } else {
      loader = new CachelistLoader(getActivity(), target);
    }
    loader.forceLoad();
    return loader;
  }

  public void showResult(Loader<SearchResult> loader, final SearchResult searchResult) {
    LogUtil.debug(TAG, "onLoadFinished: #" + pageNumber + " " + searchResult.items.size());
    loadingIndicator.setVisibility(View.GONE);
    // Must come before updateLayoutManager, which fills any newly created adapter from this field.
    this.searchResult = searchResult;

    adapter.setItems(searchResult.displayItems);
    // The empty view with its scan button is shown only for an empty result outside search mode; a
    // search with no hits keeps the RecyclerView visible.
    if(searchResult.items.size() <= 0 && !searchResult.searchMode) {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
    ((IndexableRecylerView)recyclerView).setIndexAdapter(searchResult);
    updateLayoutManager();
    // Runs after updateLayoutManager because it restores into the layout manager just created; a
    // call made earlier would restore into the manager about to be replaced.
    restoreState();
    // Restores the position saved before the search began, then drops it so it is applied only
    // once.
    if (MiscUtils.isUnknown(queryText)) {
      if (savedLayoutState != null) {
        layoutManager.onRestoreInstanceState(savedLayoutState);
        savedLayoutState = null;
      }
    }
    handler.sendEmptyMessage(101);
 }

  @Override
  public void onLoaderReset(Loader loader) {
    // Only logs; the adapter keeps its items.
    Log.d("TAG", "CachelistState onLoaderReset");
  }

  /**
   * キャッシュの更新通知を受け取ります。
   *
   * @param event
   */
  public void onEvent(UpdateCacheEvent event) {
    if (event.needsReload()) {
      // Runs reloadIfStale through the handler instead of on the posting thread, where EventBus
      // delivers onEvent.
      handler.post(new Runnable() {
        @Override
        public void run() {
          reloadIfStale();
        }
      });
    } else {
      handler.sendEmptyMessage(101);
    }
  }

  /**
   * レーティングの更新通知を受け取ります。
   *
   * @param event
   */
  public void onEvent(UpdateRatingEvent event) {
    if(adapter == null || adapter.getItems()== null) {
      return;
    }
    // Matches rows either by the event's items, compared with contains, or by Cache URIs, and
    // updates the rating held in each row's data object. Matches are removed from the event's own
    // list, so the loop stops early once the list is empty.
    if(event.getItems() != null) {
      for(RecyclerItem rc:adapter.getItems()) {
        if(event.getItems().contains(rc)) {
          if(rc.getData() instanceof Cache) {
            ((Cache)rc.getData()).setRating(event.getRating());
          } else if(rc.getData() instanceof AlbumInfo) {
            ((AlbumInfo)rc.getData()).rating = event.getRating();
          } else if(rc.getData() instanceof ArtistInfo) {
            ((ArtistInfo)rc.getData()).rating = event.getRating();
          }
          // Trace: an event with two items that are both shown updates the first, leaving one
          // item, then updates the second, leaving none, and the loop breaks.
          event.getItems().remove(rc);
          if(event.getItems().size() == 0) {
            break;
          }
        }
      }
    } else if(event.getUris() != null) {
      for(RecyclerItem rc:adapter.getItems()) {
        if(rc.getData() instanceof Cache) {
          Cache cache = (Cache)rc.getData();
          if(event.getUris().contains(cache.getUri())) {
            cache.setRating(event.getRating());
            event.getUris().remove(cache.getUri());
            if(event.getUris().size() == 0) {
              break;
            }
          }
        }
      }
    }
    handler.sendEmptyMessage(103);
  }

  /**
   * Checked Cache rows are added as they are. Albums and artists become one Cache per row of the
   * cache index, with only title, artist, album and album art filled in. Other rows add nothing,
   * because searchHint stays null.
   */
  final List<ITrack> getCacheTracks() {
    List<ITrack> result = new ArrayList<ITrack>();
    List<RecyclerItem> checked = getCheckedItems();

    for (RecyclerItem item : checked) {
      SearchHint searchHint = null;
      Cursor cursor = null;
      try {
        if (item.getData() instanceof AlbumInfo) {
          AlbumInfo album = (AlbumInfo)item.getData();

          searchHint = CachelistLoader.createAlbumHint(
              getActivity(),
              settings,
              album);
        } else if (item.getData() instanceof ArtistInfo) {
          ArtistInfo artist = (ArtistInfo)item.getData();
          searchHint = CachelistLoader.createArtistHint(
              getActivity(),
              settings,
              artist);
        } else if (item.getData() instanceof Cache) {
          result.add((Cache)item.getData());
          continue;
        }
        if (searchHint != null) {
          cursor = getActivity().getContentResolver()
              .query(
                  PlayOrderContentProvider.CACHE_INDEX_URI,
                  new String[] {
                      "f_title",
                      "f_artist",
                      "f_album",
                      "f_albumart" },
                  searchHint.where,
                  searchHint.whereArgs.toArray(new String[0]),
                  searchHint.sortOrder);

          if (cursor != null && cursor.moveToFirst()) {
            do {
              Cache cache = new Cache();

              cache.setTitle(cursor.getString(0));
              cache.setArtist(cursor.getString(1));
              cache.setAlbum(cursor.getString(2));
              cache.setAlbumArt(cursor.getString(3));

              result.add(cache);
            } while (cursor.moveToNext());
          }
        }
      } finally {
        // Each item's cursor is closed in finally, even if the query or a read throws.
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return result;
  }

  /**
   * Same expansion as getCacheTracks, returning only file URIs: a Cache row gives its own URI,
   * albums and artists give f_uri from every matching row in the hint's sort order, and other rows
   * are skipped.
   */
  final String[] getCacheUris() {
    List<String> result = new ArrayList<String>();
    List<RecyclerItem> checked = getCheckedItems();

    for (RecyclerItem item : checked) {
      SearchHint searchHint = null;
      Cursor cursor = null;
      try {
        if (item.getData() instanceof AlbumInfo) {
          AlbumInfo album = (AlbumInfo)item.getData();

          searchHint = CachelistLoader.createAlbumHint(
              getActivity(),
              settings,
              album);
        } else if (item.getData() instanceof ArtistInfo) {
          ArtistInfo artist = (ArtistInfo)item.getData();
          searchHint = CachelistLoader.createArtistHint(
              getActivity(),
              settings,
              artist);
        } else if (item.getData() instanceof Cache) {
          result.add(((Cache)item.getData()).getUri());
          continue;
        } else {
          continue;
        }
        if (searchHint != null) {
          cursor = getActivity().getContentResolver()
              .query(
                  PlayOrderContentProvider.CACHE_INDEX_URI,
                  new String[] {
                      "f_uri" },
                  searchHint.where,
                  searchHint.whereArgs.toArray(new String[0]),
                  searchHint.sortOrder);

          if (cursor != null && cursor.moveToFirst()) {
            do {
              result.add(cursor.getString(0));
            } while (cursor.moveToNext());
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return result.toArray(new String[0]);
  }

  /**
   * Builds the per-row popup once; its action ids match the selection menu's, so both paths call
   * the same register, play-order and rating helpers.
   */
  private void setupQuickAction() {
    ActionItem replaceItem = new ActionItem(R.id.action_replace, getString(R.string.action_play),
        getResources().getDrawable(R.drawable.ic_action_play));
    ActionItem addItem = new ActionItem(R.id.action_add, getString(R.string.action_add),
        getResources().getDrawable(R.drawable.ic_action_add));
    ActionItem ratingItem = new ActionItem(R.id.action_rating, getString(R.string.action_rating),
        getResources().getDrawable(R.drawable.ic_action_rating));
    ActionItem searchItem = new ActionItem(R.id.action_search, getString(R.string.action_search),
        getResources().getDrawable(R.drawable.ic_action_search));

    quickAction = new QuickAction(getActivity(), 0);

    quickAction.addActionItem(replaceItem);
    quickAction.addActionItem(addItem);
    quickAction.addActionItem(ratingItem);
    quickAction.addActionItem(searchItem);

    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
      @Override
      public void onItemClick(QuickAction source, int pos, int actionId) {
        int position = source.getPosition();

        RecyclerItem item = adapter.getItem(position);
        if (item != null) {
          if (actionId == R.id.action_replace) {
            replacePlayOrder(new RecyclerItem[] { item });
          } else if (actionId == R.id.action_add) {
            showRegisterOptions(new RecyclerItem[] { item });
          } else if (actionId == R.id.action_rating) {
            List<RecyclerItem> items = new ArrayList<RecyclerItem>();
            items.add(item);
            showRatingDialog(items);
          } else if (actionId == R.id.action_search) {
            // The search action sets an "artist:" query from the row's artist; albums and artists
            // whose artist name is null or begins with "#" start no search, and Cache rows always
            // do.
            if (item.getData() instanceof AlbumInfo) {
              AlbumInfo album = (AlbumInfo)item.getData();
              if (album.artist != null && !album.artist.startsWith("#")) {
                setSearchQuery("artist:" + album.artist + "\"");
              }
            } else if (item.getData() instanceof ArtistInfo) {
              ArtistInfo artist = (ArtistInfo)item.getData();
              if (artist.artist != null && !artist.artist.startsWith("#")) {
                setSearchQuery("artist:" + artist.artist + "\"");
              }
            } else if (item.getData() instanceof Cache) {
              Cache cache = (Cache)item.getData();
              setSearchQuery("artist:" + cache.getArtist() + "\"");
            }
          }
        }
      }
    });
  }

  @Override
  public boolean navigateBack() {
    // While a query is active, Back closes the search, reloads and returns true to consume the
    // event; otherwise false lets the caller handle Back.
    if (hasSearchQuery()) {
      collapseSearchView();
      reloadIfStale();
      return true;
    }
    return false;
  }

  private static final String KEY_LAYOUT_MANAGER_STATE = "layoutManager";
  /**
   * Key for savedLayoutState, the layout position saved before a search began, kept apart from the
   * current position.
   */
  private static final String KEY_LAYOUT_MANAGER_SAVEPOS = KEY_LAYOUT_MANAGER_STATE + ".savePosition";
  private static final String KEY_QUERY_TEXT = "queryText";
  private Parcelable savedLayoutState;

  @Override
  public Bundle saveState() {
    Log.d(TAG, "onSaveState #" + pageNumber);

    final Bundle args = new Bundle();
    if (layoutManager != null) {
      args.putParcelable(KEY_LAYOUT_MANAGER_STATE, layoutManager.onSaveInstanceState());
    }
    if (!MiscUtils.isEmpty(queryText)) {
      args.putString(KEY_QUERY_TEXT, queryText);
    }
    if(savedLayoutState != null) {
      args.putParcelable(KEY_LAYOUT_MANAGER_SAVEPOS, savedLayoutState);
    }
    return args;
  }

  private void restoreState() {
    LogUtil.debug(TAG, "restoreSavedState #" + pageNumber);

    // Does nothing when takeSavedState returns null. When a Bundle is present, savedLayoutState is
    // cleared if the Bundle lacks its key, so an old pre-search position is not carried over.
    final Bundle args = takeSavedState();

    if (args != null) {
      if (args.containsKey(KEY_LAYOUT_MANAGER_STATE)) {
        layoutManager.onRestoreInstanceState(args.getParcelable(KEY_LAYOUT_MANAGER_STATE));
      }
      if (args.containsKey(KEY_QUERY_TEXT)) {
        queryText = args.getString(KEY_QUERY_TEXT);
      }
      if(args.containsKey(KEY_LAYOUT_MANAGER_SAVEPOS)) {
        savedLayoutState = args.getParcelable(KEY_LAYOUT_MANAGER_SAVEPOS);
      } else {
        savedLayoutState = null;
      }
    }
  }

  /**
   * The drill-down header's Add and Edit buttons: register options for its songs, or edit their
   * tags.
   */
  public void onEvent(MainActivity.SelectActionEvent event) {
    // For EDIT, every item's data is cast to Cache, so the event must carry song rows only.
    if (event.action == MainActivity.SelectAction.REGIST) {
      showRegisterOptions(event.items.toArray(new RecyclerItem[0]));
    } else if (event.action == MainActivity.SelectAction.EDIT) {
      List<String> uris = new ArrayList<String>();
      for (RecyclerItem item : event.items) {
        uris.add(((Cache)item.getData()).getUri());
      }
      editTags(uris.toArray(new String[0]));
    }
  }

  /** An album or artist stands for its songs in the cache index. */
  ItemSelector itemSelector = new ItemSelector() {
    @Override
    public List<RecyclerItem> selectItems(RecyclerItem item) {
      // Any row that is not an album or artist returns an empty list. Otherwise all columns of the
      // matching cache-index rows are read, each becoming a RecyclerItem around Cache.fromCursor;
      // a null cursor also gives an empty list.
      List<RecyclerItem> result = new ArrayList<RecyclerItem>();
      SearchHint hint;
      if (item.getData() instanceof AlbumInfo) {
        hint = CachelistLoader.createAlbumHint(getActivity(), settings, (AlbumInfo)item.getData());
      } else if (item.getData() instanceof ArtistInfo) {
        hint = CachelistLoader.createArtistHint(getActivity(), settings, (ArtistInfo)item.getData());
      } else {
        return result;
      }
      Cursor cursor = getActivity().getContentResolver().query(PlayOrderContentProvider.CACHE_INDEX_URI,
          null, hint.where, hint.whereArgs.toArray(new String[0]), hint.sortOrder);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          result.add(new RecyclerItem(new Cache().fromCursor(cursor)));
        }
        cursor.close();
      }
      return result;
    }
  };
}
