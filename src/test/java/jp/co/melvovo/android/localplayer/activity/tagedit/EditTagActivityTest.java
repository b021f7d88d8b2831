/*
 * Tests the tag editor on real MP3 files that the fixture writes into a temporary folder, each
 * also put into the cache index so the editor can load it by URI. open() starts the editor with
 * target URIs and waits for the list it loads in the background. save() submits through the menu,
 * checks that the editor closed with RESULT_OK, and returns its result. The tests cover listing
 * and switching targets, per-target edits, album art from the picker and from search, lyrics,
 * charset re-reading, and a submit before loading. setUp runs AsyncTasks inline, so saving and
 * reading finish within an idle.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import static jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheFixture.mp3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.SearchManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;

@RunWith(RobolectricTestRunner.class)
public class EditTagActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Context context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Without this the editor's tasks would run on another thread, and writes could still be
    // pending when the assertions run.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /** Puts the file into the cache index; returns its URI. */
  private String index(File file, String title, String artist, String album) throws Exception {
    MediaMetaInfo info = new MediaMetaInfo();
    info.setPath(file.getPath());
    info.setTitle(title);
    info.setArtist(artist);
    info.setAlbum(album);
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    // The insert goes into ops and reaches the index only when the batch is applied under the play
    // order authority. The returned URI is derived from the path.
    CacheIndexHelper.addInsertOperation(context, info, ops);
    context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.free.playorder", ops);
    return info.getUri();
  }

  private EditTagActivity open(String... uris) throws Exception {
    Intent intent = new Intent(context, EditTagActivity.class).putExtra("key.target.uris", uris);
    ActivityController<EditTagActivity> controller =
        Robolectric.buildActivity(EditTagActivity.class, intent).setup();
    ListView list = (ListView) controller.get().findViewById(android.R.id.list);
    // Polls up to 500 times at 10 ms, about five seconds, until the background load sets the list
    // adapter.
    for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return controller.get();
  }

  private static String text(EditTagActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void listsTargetsAndEditsTheTappedOne() throws Exception {
    String a = index(mp3(tmp.getRoot(), "a.mp3", "A", "X", "P"), "A", "X", "P");
    ContentValues row = new ContentValues();
    // The second target is only a play order row with an http URI and no file, yet the editor
    // still lists its title and shows its fields.
    row.put("f_uri", "http://host/b.mp3");
    row.put("f_title", "B");
    row.put("f_artist", "Y");
    row.put("f_album", "Q");
    context.getContentResolver().insert(PlayOrderContentProvider.PLAYORDER_URI, row);
    EditTagActivity activity = open(a, "http://host/b.mp3");

    ListView list = (ListView) activity.findViewById(android.R.id.list);
    // The list has one more row than there are targets, and the second target sits at position 2.
    // The fields start out showing the first target.
    assertEquals(3, list.getCount());
    assertEquals("A", text(activity, R.id.editTitle));
    TextView rowTitle = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textTitle);
    assertEquals("B", rowTitle.getText().toString());

    // A null view is enough here; choosing position 2 loads that target's values into the edit
    // fields.
    list.performItemClick(null, 2, 0);
    assertEquals("B", text(activity, R.id.editTitle));
    assertEquals("Y", text(activity, R.id.editArtist));
    assertEquals("Q", text(activity, R.id.editAlbum));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void setText(EditTagActivity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /** Saves through the menu; returns the result the caller gets. */
  private static Intent save(EditTagActivity activity) {
    shadowOf(activity).clickMenuItem(R.id.action_submit);
    idle();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent();
  }

  private static MusicMetadata tags(File file) throws Exception {
    return new MyID3().read(file).getSimplified();
  }

  @Test
  public void savesEachTargetsOwnEditsIntoFileAndIndex() throws Exception {
    File fa = mp3(tmp.getRoot(), "a.mp3", "A", "X", "P");
    File fb = mp3(tmp.getRoot(), "b.mp3", "B", "Y", "Q");
    String a = index(fa, "A", "X", "P");
    String b = index(fb, "B", "Y", "Q");
    EditTagActivity activity = open(a, b);
    ListView list = (ListView) activity.findViewById(android.R.id.list);

    // Edits made to A stay with A when the user switches to B, and B's album edit is its own.
    setText(activity, R.id.editTitle, "A2");
    setText(activity, R.id.editArtist, "");
    list.performItemClick(null, 2, 0);
    setText(activity, R.id.editAlbum, "Q2");
    Intent result = save(activity);

    // The result echoes the target URIs in the order they were passed.
    assertArrayEquals(new String[] {a, b}, result.getStringArrayExtra("key.target.uris"));
    assertEquals(activity.getString(R.string.msg_update_successful), ShadowToast.getTextOfLatestToast());
    MusicMetadata ta = tags(fa);
    // The cleared artist is absent from the file's tags and reads as null. In the index it is
    // stored as an empty string, hence the two spaces in the expected text.
    assertEquals("A2 null P", ta.getSongTitle() + " " + ta.getArtist() + " " + ta.getAlbum());
    MusicMetadata tb = tags(fb);
    assertEquals("B Y Q2", tb.getSongTitle() + " " + tb.getArtist() + " " + tb.getAlbum());
    Cache ca = CacheIndexHelper.getCache(context, a);
    assertEquals("A2  P", ca.getTitle() + " " + ca.getArtist() + " " + ca.getAlbum());
    assertEquals("Q2", CacheIndexHelper.getCache(context, b).getAlbum());
  }

  @Test
  public void albumArtPickedSearchedAndAppliedToAll() throws Exception {
    File fa = mp3(tmp.getRoot(), "a.mp3", "A", "X", "P");
    File fb = mp3(tmp.getRoot(), "b.mp3", "B", "Y", "Q");
    File cover = tmp.newFile("cover.png");
    // Three arbitrary bytes, later compared byte for byte with the art embedded in each file.
    Files.write(cover.toPath(), new byte[] {1, 2, 3});
    // Placed in external storage, where the picker dialog lists files.
    File pick = new File(Environment.getExternalStorageDirectory(), "pick.jpg");
    pick.getParentFile().mkdirs();
    Files.write(pick.toPath(), new byte[] {4, 5});
    String a = index(fa, "A", "X", "P");
    String b = index(fb, "B", "Y", "Q");
    EditTagActivity activity = open(a, b);
    View art = activity.findViewById(R.id.imageAlbumArt);

    // Pick an image file.
    activity.findViewById(R.id.buttonPick).performClick();
    idle();
    AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("dialog")).getDialog();
    ListView files = (ListView) picker.findViewById(android.R.id.list);
    for (int i = 0; i < files.getCount(); i++) {
      // Finds the row by file name and clicks it; the chosen path becomes the art view's tag.
      if ("pick.jpg".equals(((MediaItem) files.getItemAtPosition(i)).name)) {
        files.performItemClick(null, i, 0);
      }
    }
    assertEquals(pick.getAbsolutePath(), art.getTag());

    // Search: the image beside the album's tracks comes back as the chosen art.
    activity.findViewById(R.id.buttonSearch).performClick();
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Search is launched with the album of the shown target, A.
    assertEquals("P", started.getStringExtra("key.target.album"));
    SearchAlbumArtActivity search =
        Robolectric.buildActivity(SearchAlbumArtActivity.class, started).setup().get();
    idle();
    ListView found = (ListView) search.findViewById(android.R.id.list);
    // Exactly one result is found: the cover image in the same folder as the tracks.
    assertEquals(1, found.getCount());
    found.performItemClick(null, 0, 0);
    Intent data = shadowOf(search).getResultIntent();
    assertEquals(Uri.fromFile(cover).toString(), data.getStringExtra("key.albumart"));
    // Delivers the search result back to the editor as if that screen had returned.
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);

    // Apply the art and an artist to every target, then save.
    activity.findViewById(R.id.buttonSetAlbumArt).performClick();
    setText(activity, R.id.editArtist, "Z");
    activity.findViewById(R.id.buttonSetArtist).performClick();
    save(activity);

    for (File f : new File[] {fa, fb}) {
      // Each file embeds the searched cover's bytes, so the search result replaced the earlier
      // pick.
      assertArrayEquals(new byte[] {1, 2, 3}, new Mp3File(f).getId3v2Tag().getAlbumImage());
      assertEquals("Z", tags(f).getArtist());
    }
    // The index stores the art as a plain path, while the search returned a file URI.
    assertEquals(cover.getPath(), CacheIndexHelper.getCache(context, b).getAlbumArt());
  }

  @Test
  public void lyricsEditedInDialogAreStoredAndSearchedOnTheWeb() throws Exception {
    String a = index(mp3(tmp.getRoot(), "a.mp3", "A", "X", "P"), "A", "X", "P");
    EditTagActivity activity = open(a);

    activity.findViewById(R.id.buttonEditLyrics).performClick();
    idle();
    AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("dialog")).getDialog();
    ((EditText) dialog.findViewById(R.id.editLyrics)).setText("la la");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("la la", text(activity, R.id.editLyrics));

    activity.findViewById(R.id.buttonSearchLyrics).performClick();
    Intent web = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
    // The query quotes the artist and then the title, followed by the word lyrics.
    assertEquals("\"X\" \"A\" lyrics", web.getStringExtra(SearchManager.QUERY));

    save(activity);
    assertEquals("la la", CacheIndexHelper.getLyrics(context, a));
  }

  private static String misread(String text) throws Exception {
    // Encodes the text as Shift_JIS bytes and decodes each byte as one ISO-8859-1 character. This
    // produces the garbled text a tag reader shows when it assumes Latin-1.
    return new String(text.getBytes("Shift_JIS"), "ISO-8859-1");
  }

  private static void rereadAs(EditTagActivity activity, int charset) {
    // The encoding menu opens a dialog of charsets, and clickOnItem picks one by its position.
    shadowOf(activity).clickMenuItem(R.id.action_encode);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(charset);
    idle();
  }

  @Test
  public void charsetRereadsTagsOfFileMyId3CannotRead() throws Exception {
    File file = tmp.newFile("c.m4a");
    // The content has no tag structure, so the only title available for this file is the one the
    // shadowed retriever returns for its path.
    byte[] junk = new byte[1024];
    Files.write(file.toPath(), junk);
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
        MediaMetadataRetriever.METADATA_KEY_TITLE, misread("日本語"));
    String c = index(file, misread("日本語"), "X", "P");
    EditTagActivity activity = open(c);

    rereadAs(activity, 0);
    // Re-reading with the first charset restores the original text from the garbled title.
    assertEquals("日本語", text(activity, R.id.editTitle));

    // Its tags cannot be written either: the index still takes the edit, the user is told, and
    // the editor stays open without a result.
    shadowOf(activity).clickMenuItem(R.id.action_submit);
    idle();
    // The toast names the file whose tags failed to write. The editor stays open with
    // RESULT_CANCELED, the index still holds the edit, and the file's bytes are untouched.
    assertEquals(activity.getString(R.string.msg_tag_write_failed, "c.m4a"), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertEquals("日本語", CacheIndexHelper.getCache(context, c).getTitle());
    assertArrayEquals(junk, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void submitBeforeTheListIsLoadedDoesNothing() throws Exception {
    String a = index(mp3(tmp.getRoot(), "a.mp3", "A", "X", "P"), "A", "X", "P");
    Intent intent = new Intent(context, EditTagActivity.class).putExtra("key.target.uris", new String[] {a});
    // Before onStart the loader's list is not delivered.
    EditTagActivity activity = Robolectric.buildActivity(EditTagActivity.class, intent).create().get();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
    idle();
    assertFalse(activity.isFinishing());
    // The file's title tag is unchanged, so nothing was written.
    assertEquals("A", tags(new File(tmp.getRoot(), "a.mp3")).getSongTitle());
  }

  @Test
  public void charsetConvertsFieldsWhenFileIsGone() throws Exception {
    // This file is never created, so the conversion has to work on the indexed field text rather
    // than on tags read from disk.
    String c = index(new File(tmp.getRoot(), "gone.mp3"), misread("東京"), misread("歌手"), "P");
    EditTagActivity activity = open(c);

    rereadAs(activity, 0);
    assertEquals("東京", text(activity, R.id.editTitle));
    assertEquals("歌手", text(activity, R.id.editArtist));
  }
}
