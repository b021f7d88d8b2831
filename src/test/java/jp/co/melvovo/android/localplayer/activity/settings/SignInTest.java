/*
 * Signs in to two storage services from the settings screen and then checks that the main screen's
 * drawer lists both. This tap delivers a list item click to every row matching the key and idles
 * once after the loop. The Dropbox sign-in intent started by settings is run through its auth
 * activity. The settings screen is then paused and resumed before its summary is checked. Finally
 * the main activity is built and its drawer laid out by hand so its rows can be read.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dropbox.client2.android.AuthActivity;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.free.R;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  private static void tap(SettingsActivity activity, String key) {
    ListView list = activity.getListView();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) == activity.findPreference(key)) {
        list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void signingInFromSettingsShowsBoxAndDropboxInTheDrawer() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(Setting.KEY_BOXNET_ENABLED, true).putBoolean(Setting.KEY_DROPBOX_ENABLED, true).commit();
    ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    SettingsActivity settings = controller.get();
    tap(settings, SettingsActivity.KEY_BOXNET_SIGNIN);
    tap(settings, SettingsActivity.KEY_DROPBOX_SIGNIN);
    // Dropbox's sign-in screen grants and closes; the settings screen is back.
    Robolectric.buildActivity(AuthActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    // Pausing and resuming mirrors the return from the auth screen, and the row summary is read
    // only after that.
    controller.pause().resume();
    assertEquals("Signed in", settings.findPreference(SettingsActivity.KEY_DROPBOX_SIGNIN).getSummary());

    PlayerBinding.bind();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerListView);
    // Measuring and laying out the drawer is what makes the RecyclerView create child views;
    // without it getChildCount is 0. The 4000 pixel height leaves room for every row.
    drawer.measure(0, 0);
    drawer.layout(0, 0, 600, 4000);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < drawer.getChildCount(); i++) {
      titles.add(((TextView) drawer.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
    }
    // The titles are used as the failure message, so a failed run shows what the drawer held.
    assertTrue(titles.toString(), titles.contains("Box") && titles.contains("Dropbox"));
  }
}
