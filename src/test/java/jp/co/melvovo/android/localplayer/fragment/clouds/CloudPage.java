/*
 * Drives a cloud source's page in a real MainActivity under Robolectric. The constructor stores
 * the source in Setting and hands a created MediaPlayerService's binder to bindService. It then
 * builds the activity and keeps the FolderSelectionFragment it finds. open and menu record the
 * adapter's current item list, trigger a click or a menu item, then poll with settle until the
 * adapter holds a different list object. Queries read rows as titles, the play order from the
 * content provider, and the action of the last service intent started.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.titles;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.fragment.FolderSelectionFragment;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

/** A cloud source's page in the main screen, driven as a user would. */
public class CloudPage {
  /**
   * The last FolderSelectionFragment found in the activity's fragment manager; if none is found it
   * stays null and the first waitFor in the constructor throws a NullPointerException.
   */
  public final FolderSelectionFragment fragment;

  /** Starts the main screen on the source's page and waits for its first list. */
  public CloudPage(int source) {
    // Stored first, so the value is already saved when MainActivity is created and set up below.
    new Setting(RuntimeEnvironment.getApplication()).setSelectedType(source);
    MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
    // Registers the real service's binder with the shadow application, so a bindService call for
    // MediaPlayerService receives this instance's binder.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class),
        service.onBind(new Intent()));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FolderSelectionFragment page = null;
    // If several fragments match, the last one wins.
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof FolderSelectionFragment) {
        page = (FolderSelectionFragment) f;
      }
    }
    fragment = page;
    // With null as the previous list, this waits until the adapter's items are non-null, meaning
    // the first list has been set, or until 300 rounds pass.
    waitFor(null);
  }

  /**
   * Drains the main looper, sleeps so background threads can finish and post back, then drains
   * again to run what they posted. An interrupt is rethrown unchecked.
   */
  public static void settle(long millis) {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Compares by identity (==), not equals, so the adapter must receive a new list object. Gives up
   * silently after 300 rounds of settle(10), about 3 seconds plus looper work, leaving later
   * assertions to report the failure.
   */
  private void waitFor(List<RecyclerItem> before) {
    for (int i = 0; i < 300 && fragment.getAdapter().getItems() == before; i++) {
      settle(10);
    }
  }

  public List<String> rows() {
    return titles(fragment.getAdapter().getItems());
  }

  /**
   * Scrolls to the first row with this title and lays the list out at 480 by 800 pixels, so
   * Robolectric binds a view holder for that position.
   */
  public RecyclerView.ViewHolder holder(String title) {
    int position = rows().indexOf(title);
    RecyclerView list = fragment.recyclerView;
    list.scrollToPosition(position);
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    return list.findViewHolderForAdapterPosition(position);
  }

  /**
   * Waits a fixed 200 ms rather than for a list change, which suits taps that play a track instead
   * of navigating.
   */
  public void tap(String title) {
    holder(title).itemView.performClick();
    settle(200);
  }

  /** Taps a folder, playlist or back row (or picks a menu entry) and waits for the new list. */
  public void open(String title) {
    // Lets pending work finish first, so before is the list actually shown and not one about to be
    // replaced.
    settle(150);
    List<RecyclerItem> before = fragment.getAdapter().getItems();
    tap(title);
    waitFor(before);
  }

  /**
   * Same wait as open, but goes through the fragment's options menu handler with the given item
   * id.
   */
  public void menu(int id) {
    settle(150);
    List<RecyclerItem> before = fragment.getAdapter().getItems();
    fragment.onOptionsItemSelected(new RoboMenuItem(id));
    waitFor(before);
  }

  /** The play order's URIs. */
  public List<String> playOrder() {
    // Collects f_uri from each play order row, ascending by f_index.
    List<String> uris = new ArrayList<String>();
    Cursor c = fragment.getActivity().getContentResolver().query(
        PlayOrderContentProvider.PLAYORDER_URI, null, null, null, "f_index");
    while (c.moveToNext()) {
      uris.add(c.getString(c.getColumnIndex("f_uri")));
    }
    c.close();
    return uris;
  }

  /** The last action asked of the player service. */
  public String lastServiceAction() {
    // Drains every queued started-service intent and keeps the last one's action. The queue is
    // empty afterwards, so a second call returns null until a new service start.
    Intent started;
    String action = null;
    while ((started = shadowOf(fragment.getActivity().getApplication()).getNextStartedService()) != null) {
      action = started.getAction();
    }
    return action;
  }
}
