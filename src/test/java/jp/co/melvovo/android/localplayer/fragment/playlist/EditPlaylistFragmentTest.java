/*
 * Tests EditPlaylistFragment hosted in a bare FragmentActivity. setUp makes AsyncTasks run inline
 * and fills the play order with p1 and p2. Each test opens the editor either for an app playlist
 * made by PlaylistFragmentTest.playlist, through extras that name its type and id, or with empty
 * extras, which the tests show edits the play order. The tests cover reordering and removing,
 * saving to the play order or to an index file named by date and time, submitting an emptied list,
 * track-change events, reloading after release, a device list and view recreation.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import static jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragmentTest.playlist;
import static jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragmentTest.settle;
import static jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragmentTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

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

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;

@RunWith(RobolectricTestRunner.class)
public class EditPlaylistFragmentTest {
  private FragmentActivity activity;
  private EditPlaylistFragment fragment;

  @Before
  public void setUp() {
    // Runnable::run makes each AsyncTask execute on the calling thread, so a load has finished by
    // the time settle returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    for (String title : new String[] {"p1", "p2"}) {
      ContentValues v = new ContentValues();
      v.put("f_uri", "file:///music/" + title + ".mp3");
      v.put("f_title", title);
      RuntimeEnvironment.getApplication().getContentResolver().insert(PlayOrderContentProvider.PLAYORDER_URI, v);
    }
  }

  /** Opens the editor as SubMainActivity would, with the extras of the list to edit. */
  private void open(Intent extras) {
    activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // commitNow attaches the fragment synchronously, so settle only has to let its load finish.
    fragment = EditPlaylistFragment.newInstance(extras);
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    settle();
  }

  private Intent playlistExtras(long id) {
    // isAudioStore false points the editor at the app's own playlist table; id is the row id
    // returned by playlist.
    return new Intent().putExtra("type", "PlaylistViewItem").putExtra("isAudioStore", false).putExtra("id", id);
  }

  private void removeAll() {
    // Checks every row and removes them through the same path a selection takes.
    for (int i = 0; i < fragment.adapter.getCount(); i++) {
      fragment.adapter.setItemChecked(i, true);
    }
    fragment.removeItems(fragment.getCheckedItems());
  }

  @Test
  public void editsAPlaylistsTracksAndSubmitsThemInTheNewOrder() {
    long id = playlist("Rock", "r1", "r2", "r3");
    open(playlistExtras(id));
    assertEquals(3, fragment.adapter.getCount());

    // After the swap the rows are r3, r2, r1; checking position 1 removes r2, the toast reports
    // position "1", and submit stores [r3, r1] and finishes the activity.
    fragment.adapter.swapItems(0, 2); // what dragging r3 by its handle to the top does
    fragment.adapter.setItemChecked(1, true);
    fragment.removeItems(fragment.getCheckedItems());
    assertEquals(fragment.getString(R.string.msg_removed_positions, "1"), ShadowToast.getTextOfLatestToast());
    fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
    assertEquals("[r3, r1]", titles(PlaylistContentProvider.playlistItemUri, "f_index").toString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void saveOffersThePlayOrderOrAFileNamedByDateAndTime() throws Exception {
    open(playlistExtras(playlist("Rock", "r1", "r2")));
    fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    // Item 0 copies the list into the play order; item 1 opens a file name dialog tagged "dialog"
    // with a suggested name.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    settle();
    assertEquals("[r1, r2]", titles(PlayOrderContentProvider.PLAYORDER_URI, "f_index").toString());

    fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    settle();
    String name = activity.getSupportFragmentManager().findFragmentByTag("dialog").getArguments().getString("filename");
    // The name is "playlist", twelve digits in yyyyMMddHHmm order and ".index"; substring(8, 20)
    // picks out the digits.
    assertTrue(name, name.matches("playlist\\d{12}\\.index"));
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    // The parsed time is the start of its minute, so the age is at least 0 and stays under 120000
    // ms even if the minute turns over between saving and checking.
    long age = System.currentTimeMillis() - format.parse(name.substring(8, 20)).getTime();
    assertTrue(name, age >= 0 && age < 120000);
  }

  @Test
  public void savingAnEmptiedListDeletesThePlaylistOrClearsThePlayOrder() {
    long id = playlist("Rock", "r1");
    open(playlistExtras(id));
    // Submitting an emptied app playlist is expected to delete both the playlist row and all its
    // items.
    removeAll();
    fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
    assertEquals("[]", titles(PlaylistContentProvider.playlistUri, null).toString());
    assertEquals("[]", titles(PlaylistContentProvider.playlistItemUri, null).toString());

    // Empty extras edit the play order, whose first row is p1 from setUp.
    open(new Intent());
    assertEquals("p1", ((RecyclerItem) fragment.adapter.getItem(0)).getTitle());
    removeAll();
    fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
    assertEquals("[]", titles(PlayOrderContentProvider.PLAYORDER_URI, null).toString());
    // Clearing the play order is expected to send a reset request to the player service.
    assertEquals("reset", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aTrackChangeEventSetsThePagesTrack() {
    open(new Intent());
    ContentValues playing = new ContentValues();
    playing.put("f_state", 2);
    // Only p2's row gets f_state 2; the event carries no track, so the fragment is expected to
    // find the current track itself.
    activity.getContentResolver().update(PlayOrderContentProvider.PLAYORDER_URI, playing, "f_title = 'p2'", null);
    fragment.onEvent(new MediaControlEvent(MediaControlEvent.MediaControlEventType.CURRENT_TRACK_CHANGE, null));
    settle();
    assertEquals("p2", fragment.getTrack().getTitle());
  }

  @Test
  public void aReleasedLoaderLoadsAgain() {
    open(new Intent());
    ContentValues v = new ContentValues();
    v.put("f_uri", "file:///music/p3.mp3");
    v.put("f_title", "p3");
    activity.getContentResolver().insert(PlayOrderContentProvider.PLAYORDER_URI, v);
    // p3 is inserted after the first load; releasing and reloading must pick it up, giving three
    // rows.
    fragment.releaseLoader();
    fragment.ensureLoaded();
    settle();
    assertEquals(3, fragment.adapter.getCount());
  }

  @Test
  public void aDeviceListOpensInItsPlayOrder() {
    // In the shared provider m2 has the lower track number but m1 comes first in play order, so m1
    // leading the list shows play order is used.
    Robolectric.setupContentProvider(PlaylistFragmentTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    open(new Intent().putExtra("type", "PlaylistViewItem").putExtra("isAudioStore", true).putExtra("id", 5L));
    assertEquals("m1", ((RecyclerItem) fragment.adapter.getItem(0)).getTitle());
  }

  @Test
  public void theListComesBackWhenTheViewIsRecreated() {
    open(new Intent());
    activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
    activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    assertTrue(fragment.getView().findViewById(android.R.id.list).isShown());
  }
}
