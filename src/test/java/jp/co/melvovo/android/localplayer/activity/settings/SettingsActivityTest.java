package jp.co.melvovo.android.localplayer.activity.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private SettingsActivity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
        .putExtra(SettingsActivity.EXTRA_TYPE, SettingsActivity.VALUE_SETTING);
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Taps the list row of the preference with this key, as the user would. */
  private static void tap(SettingsActivity activity, String key) {
    ListView list = activity.getListView();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) == activity.findPreference(key)) {
        list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        return;
      }
    }
    throw new AssertionError(key);
  }

  @Test
  public void showsStoredValuesAndChangesWhatScreensRead() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(Setting.KEY_AMPACHE_ENABLED, true).commit();
    SettingsActivity activity = open();
    assertTrue(((CheckBoxPreference) activity.findPreference(Setting.KEY_AMPACHE_ENABLED)).isChecked());
    assertTrue(((CheckBoxPreference) activity.findPreference(Setting.KEY_SHOW_SONG_COUNT)).isChecked());

    tap(activity, Setting.KEY_SHOW_SONG_COUNT);
    tap(activity, Setting.KEY_GOOGLEDRIVE_ENABLED);
    Setting setting = new Setting(activity);
    assertFalse(setting.isShowSongCount());
    assertTrue(setting.isGoogleDriveEnabled());
    assertTrue(setting.isAmpacheEnabled());
  }
}
