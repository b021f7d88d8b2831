/*
 * Tests PlaylistFragment inside MainActivity with the three playlist sources chosen by the
 * playlist type setting: the app's playlist table (type 0), the device MediaStore (type 1), served
 * here by MediaStoreProvider, and index files in the app's base directory (type 2). setUp runs
 * AsyncTasks inline, registers the provider under the MediaStore authority and stores the app
 * playlists Rock and Jazz. The static helpers playlist, titles, file and settle are shared with
 * EditPlaylistFragmentTest and LocalFileFragmentTest. The tests go through the options menu, the
 * per-row More popup with rename, play and delete, and multi-selection.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {
  private PlaylistFragment fragment;

  /**
   * The device's MediaStore: one playlist, whose rename it records, with two members (m2 has the
   * lower track number, m1 comes first in play order) sorted by the column asked for.
   */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * Static so a test can read the last values given to update without holding the provider
     * instance.
     */
    static ContentValues renamed;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      // Only URIs whose path ends in /members get the track rows; every other query gets the
      // playlist list.
      if (uri.getPath().endsWith("/members")) {
        List<String> cols = Arrays.asList("_id", "audio_id", "play_order", "track", "title", "album", "artist", "_data", "duration");
        List<Object[]> rows = Arrays.asList(new Object[] {101, 11, 1, 2, "m1", "", "", "/music/m1.mp3", 0},
            new Object[] {102, 12, 2, 1, "m2", "", "", "/music/m2.mp3", 0});
        // sort must name one of the integer columns: "play_order" gives m1 then m2, while "track"
        // gives m2 then m1.
        rows.sort(Comparator.comparing(r -> (Integer) r[cols.indexOf(sort)]));
        MatrixCursor m = new MatrixCursor(cols.toArray(new String[0]));
        rows.forEach(m::addRow);
        return m;
      }
      // Projection, selection and arguments are ignored; the one playlist has id 5, the id the
      // tests pass for the device list.
      MatrixCursor c = new MatrixCursor(new String[] {"_id", "name"});
      c.addRow(new Object[] {5, "Device list"});
      return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      // Keeps the values and reports one changed row.
      renamed = values;
      return 1;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  }

  /** Stores an app playlist (tb_playlist) with one entry per track title. */
  static long playlist(String title, String... tracks) {
    ContentValues v = new ContentValues();
    v.put("f_title", title);
    long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
        .insert(PlaylistContentProvider.playlistUri, v));
    for (int i = 0; i < tracks.length; i++) {
      ContentValues t = new ContentValues();
      t.put("f_playlist_id", id);
      t.put("f_index", i);
      t.put("f_uri", "file:///music/" + tracks[i] + ".mp3");
      t.put("f_title", tracks[i]);
      RuntimeEnvironment.getApplication().getContentResolver().insert(PlaylistContentProvider.playlistItemUri, t);
    }
    return id;
  }

  /**
   * Reads f_title from every row of the URI in the given order; a null order leaves the order to
   * the provider.
   */
  public static List<String> titles(Uri uri, String order) {
    List<String> titles = new ArrayList<String>();
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, order);
    while (c.moveToNext()) {
      titles.add(c.getString(c.getColumnIndex("f_title")));
    }
    c.close();
    return titles;
  }

  static File file(String name, String text) throws IOException {
    // Writes into the app's base directory, where the file playlist type looks for index files.
    File f = new File(Environments.getBaseDirectory(RuntimeEnvironment.getApplication()), name);
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  /** Lets background work end and runs what it posts. */
  static void settle() {
    // Twenty rounds of idle and a 10 ms sleep, then a last idle, so work that posts back after a
    // short delay has also run.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    playlist("Rock", "r1", "r2");
    playlist("Jazz", "j1");
  }

  private void start(int type) {
    // Selected type 1 makes MainActivity open with the playlist fragment, taken as fragment 0
    // below.
    new Setting(RuntimeEnvironment.getApplication()).setSelectedType(1);
    new Setting(RuntimeEnvironment.getApplication()).setPlaylistType(type);
    PlayerBinding.bind();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    fragment = (PlaylistFragment) activity.getSupportFragmentManager().getFragments().get(0);
    settle();
  }

  private List<String> rows() {
    return BoxLoaderTest.titles(fragment.adapter.getItems());
  }

  private void menu(int id) {
    settle();
    fragment.onOptionsItemSelected(new RoboMenuItem(id));
    settle();
  }

  /** Lays the list out and returns the row of that title. */
  private ViewGroup row(String title) {
    RecyclerView list = fragment.recyclerView;
    list.measure(0, 0);
    // A 480x1600 box is tall enough to lay out every row here; the loop skips positions without an
    // item and runs past the end if no row has the title.
    list.layout(0, 0, 480, 1600);
    int position = 0;
    while (fragment.adapter.getItem(position) == null || !title.equals(fragment.adapter.getItem(position).getTitle())) {
      position++;
    }
    return (ViewGroup) list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Opens a row's quick actions with its "More" button and picks the action of that label. */
  private void quickAction(String title, int label) {
    row(title).findViewById(R.id.buttonMore).performClick();
    // Clicks every popup child whose text equals the label's string; with no match nothing is
    // clicked.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    ViewGroup actions = (ViewGroup) popup.getContentView();
    for (int i = 0; i < actions.getChildCount(); i++) {
      if (((TextView) actions.getChildAt(i)).getText().equals(fragment.getString(label))) {
        actions.getChildAt(i).performClick();
      }
    }
    settle();
  }

  private void rename(String title, String name) {
    quickAction(title, R.string.action_rename);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(name);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle();
  }

  @Test
  public void listsThePlaylistsOfTheChosenTypeAndTheMenuSwitchesIt() throws IOException {
    // notes.txt is not expected in the file list, only mix.index.
    file("mix.index", "");
    file("notes.txt", "");
    start(0);
    assertEquals("[Jazz, Rock]", rows().toString());

    // Each category entry switches the type and reloads; the MediaStore list's item must be marked
    // as coming from the audio store.
    menu(R.id.action_category_type_file);
    assertEquals("[mix.index]", rows().toString());
    menu(R.id.action_category_type_mediastore);
    assertEquals("[Device list]", rows().toString());
    assertTrue(((PlaylistViewItem) fragment.adapter.getItems().get(0).getData()).isAudioStore());

    // Rebuilding the menu shows that the chosen type is drawn checked and stored as type 1.
    Menu options = new MenuBuilder(fragment.getActivity());
    fragment.onCreateOptionsMenu(options, fragment.getActivity().getMenuInflater());
    fragment.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.action_category_type_mediastore).isChecked());
    assertEquals(1, new Setting(fragment.getActivity()).getPlaylistType());
  }

  @Test
  public void quickActionsRenamePlayAndDelete() {
    start(0);
    rename("Rock", "Blues");
    // The rename reaches the table; sorting by f_title gives Blues before Jazz.
    assertEquals("[Blues, Jazz]", titles(PlaylistContentProvider.playlistUri, "f_title").toString());
    assertEquals(fragment.getString(R.string.msg_renamed_name), ShadowToast.getTextOfLatestToast());

    quickAction("Blues", R.string.action_play);
    assertEquals("[r1, r2]", titles(PlayOrderContentProvider.PLAYORDER_URI, "f_index").toString());

    quickAction("Jazz", R.string.action_delete);
    assertEquals(fragment.getString(R.string.msg_delete_successful), ShadowToast.getTextOfLatestToast());
    assertEquals("[Blues]", titles(PlaylistContentProvider.playlistUri, null).toString());
    // Deleting Jazz also removes its item j1, leaving only Rock's tracks.
    assertEquals("[r1, r2]", titles(PlaylistContentProvider.playlistItemUri, null).toString());
    assertEquals("[Blues]", rows().toString());
  }

  @Test
  public void renamingToTheNameOfAnotherFileKeepsBoth() throws IOException {
    File a = file("a.index", "a");
    File b = file("b.index", "b");
    start(2);
    // Renaming b.index to "a" while a.index exists must leave both files, with a.index still
    // holding its one byte, and the list unchanged.
    rename("b.index", "a");
    assertTrue(a.exists() && b.exists());
    assertEquals(1, a.length());
    assertEquals("[a.index, b.index]", rows().toString());

    // Renaming to a free name moves the file: c.index exists and b.index is gone.
    rename("b.index", "c");
    assertTrue(new File(b.getParentFile(), "c.index").exists() && !b.exists());
    assertEquals("[a.index, c.index]", rows().toString());

    // c.index is deleted behind the fragment's back; renaming it then must show no toast and leave
    // the list unchanged.
    int toasts = ShadowToast.shownToastCount();
    new File(b.getParentFile(), "c.index").delete();
    rename("c.index", "d");
    assertEquals(toasts, ShadowToast.shownToastCount());
    assertEquals("[a.index, c.index]", rows().toString());
  }

  @Test
  public void aDeviceListsTracksComeInItsPlayOrder() {
    start(1);
    // Play on the device list follows play_order, giving m1 before m2.
    quickAction("Device list", R.string.action_play);
    assertEquals("[m1, m2]", titles(PlayOrderContentProvider.PLAYORDER_URI, "f_index").toString());
  }

  @Test
  public void selectionActsOnTheSelectedPlaylistsTracks() {
    start(0);
    // The long click starts selection on Jazz and the click adds Rock; replace puts their tracks
    // into the play order in that order.
    row("Jazz").performLongClick();
    row("Rock").performClick();
    fragment.getMultiChoiceModeListener().onActionItemClicked(fragment.getActionMode(), new RoboMenuItem(R.id.action_replace));
    settle();
    assertEquals("[j1, r1, r2]", titles(PlayOrderContentProvider.PLAYORDER_URI, "f_index").toString());

    // A long click on Rock starts a new selection, and deleting it leaves only Jazz.
    row("Rock").performLongClick();
    fragment.getMultiChoiceModeListener().onActionItemClicked(fragment.getActionMode(), new RoboMenuItem(R.id.action_delete));
    settle();
    assertEquals("[Jazz]", rows().toString());
  }
}
