/*
 * Drives LocalFileFragment inside a real MainActivity under Robolectric. setUp mounts external
 * storage and writes a music folder holding audio files, a hidden file, a text file, a subfolder
 * and an m3u playlist, then starts the activity with a bound MediaPlayerService. Loads run in the
 * background, so the helpers settle, waitForList, open and menu pump the main looper and poll
 * until the adapter's item list changes, which is how they tell that a load has finished. The
 * tests cover listing, navigation and saved history, playlist files, playback through the
 * play-order provider, the options menu, multi-selection with its register options, and bolding of
 * the current track.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.titles;
import static jp.co.melvovo.android.localplayer.fragment.localfile.LocalFileLoaderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragmentTest;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class LocalFileFragmentTest {
  /**
   * The fragment's first list shows this root as a row titled with its path followed by the SD
   * card label.
   */
  private final File storage = Environment.getExternalStorageDirectory();
  private final File music = new File(storage, "music");
  private ActivityController<MainActivity> controller;
  private LocalFileFragment fragment;

  @Before
  public void setUp() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Empty contents are enough; the tests only look at names, dates and order.
    write(new File(music, "b.mp3"), "");
    write(new File(music, "a.mp3"), "");
    write(new File(music, ".hidden.mp3"), "");
    write(new File(music, "notes.txt"), "");
    write(new File(music, "sub/c.mp3"), "");
    // One relative entry and one absolute path; opening the file is expected to list c.mp3 and
    // then b.mp3, in file order.
    write(new File(music, "list.m3u"), "#EXTM3U\nsub/c.mp3\n" + new File(music, "b.mp3") + "\n");
    start();
    // Set after start, so it applies from the next load on; the first list holds only the storage
    // row, where order makes no difference.
    new Setting(fragment.getActivity()).setSortType(1);
  }

  private void start() {
    // The service is created directly and its binder registered for bindService, so MainActivity's
    // binding receives this instance.
    MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class),
        service.onBind(new Intent()));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    fragment = (LocalFileFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
    // Polls at most 200 times until the adapter has any items; on timeout the loop just ends, and
    // the assertions that follow fail instead.
    for (int i = 0; i < 200 && fragment.adapter.getItems() == null; i++) {
      settle(10);
    }
  }

  /** Runs the main looper until the list shows other rows than before (the loader's result). */
  private void waitForList() {
    List<RecyclerItem> before = fragment.adapter.getItems();
    // Compares list references, not contents: every finished load is expected to hand the adapter
    // a new list object.
    for (int i = 0; i < 200 && fragment.adapter.getItems() == before; i++) {
      settle(10);
    }
  }

  /** Lets background tasks end and runs what they post. */
  private void settle(long millis) {
    // The idle before sleeping runs queued work that may start background tasks; the idle after
    // runs what those tasks posted back.
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> rows() {
    return titles(fragment.adapter.getItems());
  }

  private void tap(String title) {
    // A missing title gives -1 here, and the view holder lookup then fails.
    int position = rows().indexOf(title);
    RecyclerView list = fragment.recyclerView;
    // Scrolling and laying out in a 480x800 box makes sure a view holder exists for that position;
    // findViewHolderForAdapterPosition returns null for rows that are not laid out.
    list.scrollToPosition(position);
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    settle(200);
  }

  /** Taps a folder, playlist or back row and waits for the list it opens. */
  private void open(String title) {
    // The pause first lets any earlier load finish, so that before is the list this tap replaces.
    settle(150);
    List<RecyclerItem> before = fragment.adapter.getItems();
    tap(title);
    for (int i = 0; i < 200 && fragment.adapter.getItems() == before; i++) {
      settle(10);
    }
  }

  /** Picks a menu entry a moment after the last load, as a user would, and waits for the list. */
  private void menu(int id) {
    settle(150);
    List<RecyclerItem> before = fragment.adapter.getItems();
    fragment.onOptionsItemSelected(new RoboMenuItem(id));
    for (int i = 0; i < 200 && fragment.adapter.getItems() == before; i++) {
      settle(10);
    }
  }

  private void openMusic() {
    // The storage row's title is the path plus the label string, for example storage followed by "
    // (SD card)".
    open(storage + getString(R.string.file_dialog_item_sdcard));
    open("music");
  }

  private String getString(int id) {
    return fragment.getString(id);
  }

  private List<String> playOrder() {
    List<String> uris = new ArrayList<String>();
    // Rows come back sorted by f_index, and only the last path segment of each f_uri is kept, so
    // results read like "[c.mp3, a.mp3]".
    Cursor c = fragment.getActivity().getContentResolver().query(
        PlayOrderContentProvider.PLAYORDER_URI, null, null, null, "f_index");
    while (c.moveToNext()) {
      uris.add(Uri.parse(c.getString(c.getColumnIndex("f_uri"))).getLastPathSegment());
    }
    c.close();
    return uris;
  }

  @Test
  public void listsFoldersThenAudioAndPlaylistFiles() {
    assertEquals(storage + " (SD card)", rows().get(0));
    openMusic();
    // Back row, title row, the folder, then files by name with the hidden file included and
    // notes.txt left out, and a trailing row without a title.
    assertEquals("[Back, music, sub, .hidden.mp3, a.mp3, b.mp3, list.m3u, null]", rows().toString());
  }

  @Test
  public void foldersOpenAndBackReturnsAndHistorySurvivesRestart() {
    openMusic();
    open("sub");
    assertEquals("[Back, sub, c.mp3, null]", rows().toString());
    // Back from sub returns to music, whose title row sits at index 1.
    open("Back");
    assertEquals("music", rows().get(1));
    settle(150);
    // System back leaves music for the storage folder; the same list after a full destroy and a
    // fresh start shows that the folder history is kept across activity instances.
    controller.get().onBackPressed();
    waitForList();
    assertEquals(storage + " (SD card)", rows().get(1));
    controller.pause().stop().destroy();
    start();
    assertEquals(storage + " (SD card)", rows().get(1));
  }

  @Test
  public void playlistFileListsItsTracks() {
    openMusic();
    open("list.m3u");
    assertEquals("[Back, list.m3u, c.mp3, b.mp3, null]", rows().toString());
  }

  @Test
  public void tappingATrackPlaysIt() {
    openMusic();
    tap("b.mp3");
    // The tap is expected to replace the play order with that single track.
    assertEquals("[b.mp3]", playOrder().toString());
    // The last request to the player service is to play the new play order.
    Intent started;
    String action = null;
    // Drains every started-service intent and keeps only the last action.
    while ((started = shadowOf(fragment.getActivity().getApplication()).getNextStartedService()) != null) {
      action = started.getAction();
    }
    assertEquals("reset", action);
  }

  @Test
  public void menuSortsReloadsSelectsAllAndSetsHome() throws IOException {
    openMusic();
    // An old modification time makes a.mp3 come last under date order, just before the trailing
    // row; under name order it is row 4, after Back, music, sub and .hidden.mp3.
    new File(music, "a.mp3").setLastModified(1000000);
    menu(R.id.action_sort_type_date);
    assertEquals("a.mp3", rows().get(rows().size() - 2));
    menu(R.id.action_sort_type_name);
    assertEquals("a.mp3", rows().get(4));
    // The new file shows up only after reload, sorting at row 5, right after a.mp3.
    write(new File(music, "aa.mp3"), "");
    menu(R.id.action_reload);
    assertEquals("aa.mp3", rows().get(5));
    fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_select));
    // The folder, four audio files and the playlist file.
    assertEquals("6 selected", fragment.getActionMode().getTitle().toString());
    // Starting from home type 3, the set-home entry is expected to store 0 for this fragment.
    new Setting(fragment.getActivity()).setHomeType(3);
    fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_home));
    assertEquals(0, new Setting(fragment.getActivity()).getHomeType());
  }

  @Test
  public void selectionRegistersTheSelectedTracksWithFoldersExpanded() throws Exception {
    openMusic();
    int a = rows().indexOf("a.mp3");
    // The long click starts selection with a.mp3; tapping sub while selecting adds it to the
    // selection instead of opening it.
    fragment.recyclerView.findViewHolderForAdapterPosition(a).itemView.performLongClick();
    tap("sub");
    assertEquals("2 selected", fragment.getActionMode().getTitle().toString());

    // Replace expands sub into c.mp3, and the result is expected as c.mp3 followed by a.mp3.
    fragment.getMultiChoiceModeListener().onActionItemClicked(fragment.getActionMode(), new RoboMenuItem(R.id.action_replace));
    settle(300);
    assertEquals("[c.mp3, a.mp3]", playOrder().toString());

    fragment.startSelection(rows().indexOf("b.mp3"));
    // Dialog item 1 inserts the checked tracks into the play order; item 2 further down saves them
    // to an index file.
    fragment.showRegisterOptions(fragment.getCheckedItems().toArray(new RecyclerItem[0]));
    AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(options).clickOnItem(1);
    settle(300);
    // Nothing plays here, so the insert goes to the top.
    assertEquals("[b.mp3, c.mp3, a.mp3]", playOrder().toString());

    fragment.showRegisterOptions(fragment.getCheckedItems().toArray(new RecyclerItem[0]));
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
    // Runs the posted transaction so the IndexFileSelectDialog is in the fragment manager before
    // it is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    IndexFileSelectDialog files = null;
    for (Fragment f : fragment.getFragmentManager().getFragments()) {
      if (f instanceof IndexFileSelectDialog) {
        files = (IndexFileSelectDialog) f;
      }
    }
    ((TextView) files.getDialog().findViewById(R.id.editFilename)).setText("mine");
    ((AlertDialog) files.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(300);
    // The saved file is named from the typed text with an .index extension in the base directory
    // and is read back through LocalFileLoader.
    File index = new File(Environments.getBaseDirectory(fragment.getActivity()), "mine.index");
    assertEquals("[b.mp3]", LocalFileLoaderTest.paths(new LocalFileLoader(fragment.getActivity(),
        new RecyclerItem(new FileViewItem("mine.index", index, 0))).loadItems().items).toString());
  }

  @Test
  public void checkedPlaylistFilePlaysItsTracks() {
    openMusic();
    fragment.startSelection(rows().indexOf("list.m3u"));
    fragment.getMultiChoiceModeListener().onActionItemClicked(fragment.getActionMode(), new RoboMenuItem(R.id.action_replace));
    settle(300);
    assertEquals("[c.mp3, b.mp3]", playOrder().toString());
  }

  @Test
  public void folderSelectorTakesReadableAudioFilesOnly() {
    // Selecting the music folder is expected to give its audio files and subfolder but not the
    // hidden file, the text file or the playlist; names are sorted because their order is not
    // under test.
    List<RecyclerItem> items = fragment.getItemSelector().selectItems(
        new RecyclerItem(new FolderItem("music", music, 0)));
    List<String> names = new ArrayList<String>();
    for (RecyclerItem item : items) {
      names.add(item.getTitle());
    }
    Collections.sort(names);
    assertEquals("[a.mp3, b.mp3, sub]", names.toString());
  }

  @Test
  public void aSystemPlaylistGivesItsTracksInPlayOrderWithTheirAudioIds() {
    // Registers the shared MediaStore provider, whose playlist 5 has m1 first in play order with
    // audio id 11.
    Robolectric.setupContentProvider(PlaylistFragmentTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    PlaylistViewItem playlist = new PlaylistViewItem(5, "Device list", null, null);
    playlist.setAudioStore(true);
    List<ITrack> tracks = new ArrayList<ITrack>();
    fragment.addPlaylistTracks(tracks, playlist);
    assertEquals("m1", tracks.get(0).getTitle());
    assertEquals(11, ((MediaMetaInfo) tracks.get(0)).getId());
  }

  @Test
  public void theListComesBackWhenTheViewIsRecreated() {
    // Detaching and attaching destroys and recreates the fragment's view; the list must be shown
    // again afterwards.
    controller.get().getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
    controller.get().getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    assertTrue(fragment.recyclerView.isShown());
  }

  @Test
  public void currentTrackIsShownBold() {
    openMusic();
    tap("a.mp3");
    ContentValues playing = new ContentValues();
    // With no selection this updates every play-order row, and after the tap that is only a.mp3;
    // setTrack(null) is then expected to make a.mp3's row bold.
    playing.put("f_state", 2);
    fragment.getActivity().getContentResolver().update(PlayOrderContentProvider.PLAYORDER_URI, playing, null, null);
    fragment.setTrack(null);
    RecyclerView list = fragment.recyclerView;
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    int a = rows().indexOf("a.mp3");
    LocalFileAdapter.MediaItemViewHolder holder =
        (LocalFileAdapter.MediaItemViewHolder) list.findViewHolderForAdapterPosition(a);
    assertEquals(Typeface.BOLD, holder.title.getTypeface().getStyle());
    holder = (LocalFileAdapter.MediaItemViewHolder) list.findViewHolderForAdapterPosition(a + 1);
    // An unstyled TextView can return a null Typeface, which also counts as not bold.
    assertTrue(holder.title.getTypeface() == null || holder.title.getTypeface().getStyle() != Typeface.BOLD);
  }
}
