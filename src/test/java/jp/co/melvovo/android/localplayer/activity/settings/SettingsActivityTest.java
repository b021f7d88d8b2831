/*
 * Drives the settings screen as a user would, by tapping list rows found through each preference's
 * key. It then reads the outcome through Setting, started intents, the legal screen and the cache
 * index. open() starts the activity with the extra that selects the general settings page and
 * idles the looper so pending work settles. MediaStoreProvider is registered under the MediaStore
 * authority, so the media scan reads the rows a test adds to it.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.activity.legal.LegalActivity;
import jp.co.melvovo.android.localplayer.activity.logcat.LogcatLogMainActivity;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private SettingsActivity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
        .putExtra(SettingsActivity.EXTRA_TYPE, SettingsActivity.VALUE_SETTING);
    // setup() takes the activity through create, start and resume before the idle.
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Taps the list row of the preference with this key, as the user would. */
  private static void tap(SettingsActivity activity, String key) {
    ListView list = activity.getListView();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Matches by identity with the object findPreference returns, so the row is the one the
      // screen built for that key. If no row matches, the AssertionError names the key.
      if (adapter.getItem(i) == activity.findPreference(key)) {
        View row = adapter.getView(i, null, list);
        // Button rows listen to the row themselves; the others go through the list.
        if (!row.performClick()) {
          // performClick returns false when the row has no click listener of its own. In that case
          // the click is delivered as a list item click, which is how a preference list reacts.
          list.performItemClick(row, i, adapter.getItemId(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError(key);
  }

  /** The device's MediaStore, holding the music files it was given. */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * Static, so rows added in a test are seen by the provider instance Robolectric creates. query
     * ignores all its arguments and returns this same cursor, so every query sees every row.
     */
    static final MatrixCursor music = new MatrixCursor(new String[] {Media._ID, Media.DATA,
        Media.MIME_TYPE, Media.TITLE, Media.ARTIST, Media.ALBUM, Media.TRACK, Media.DURATION});

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      return music;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void showsStoredValuesAndChangesWhatScreensRead() {
    // commit writes synchronously, so the stored value is in place before the activity reads it.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(Setting.KEY_AMPACHE_ENABLED, true).commit();
    SettingsActivity activity = open();
    assertTrue(((CheckBoxPreference) activity.findPreference(Setting.KEY_AMPACHE_ENABLED)).isChecked());
    // The song count key was never stored, so its checked state comes from the preference's
    // default.
    assertTrue(((CheckBoxPreference) activity.findPreference(Setting.KEY_SHOW_SONG_COUNT)).isChecked());

    // Each tap toggles a checkbox. A Setting built afterwards reads the stored result: song count
    // off, the drive option on, and the option set earlier still on.
    tap(activity, Setting.KEY_SHOW_SONG_COUNT);
    tap(activity, Setting.KEY_GOOGLEDRIVE_ENABLED);
    Setting setting = new Setting(activity);
    assertFalse(setting.isShowSongCount());
    assertTrue(setting.isGoogleDriveEnabled());
    assertTrue(setting.isAmpacheEnabled());
  }

  @Test
  public void legalEntryShowsVersionAndLinkedLicencesAndLogEntryOpensTheLog() {
    SettingsActivity activity = open();
    // This row starts the log activity instead of changing a value.
    tap(activity, "key.logcat");
    assertEquals(LogcatLogMainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    tap(activity, "key.legal");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The intent started by the legal row is used to build a real LegalActivity, so the test
    // checks what that screen actually shows.
    LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();

    assertEquals("Local Player Version 1.0",
        ((TextView) legal.findViewById(R.id.Version)).getText().toString());
    TextView licences = (TextView) legal.findViewById(R.id.textView);
    URLSpan[] links = ((Spanned) licences.getText()).getSpans(0, licences.length(), URLSpan.class);
    // The third URL span in the licence text.
    assertEquals("https://github.com/greenrobot/EventBus", links[2].getURL());
    // Without LinkMovementMethod the spans would be displayed but would not respond to taps.
    assertTrue(licences.getMovementMethod() instanceof LinkMovementMethod);
  }

  @Test
  public void scanMediaIndexesTheDevicesMusicAndDeleteCacheFilesToasts() throws Exception {
    // A real temporary file, so the scanned row points at a path that exists.
    File song = File.createTempFile("song", ".mp3");
    // Values follow the cursor's column order: id 7, path, MIME type, title, artist, album, track
    // 1 and duration 1000.
    MediaStoreProvider.music.addRow(new Object[] {7, song.getPath(), "audio/mpeg", "Song", "Artist",
        "Album", 1, 1000});
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    // Tasks run inline, so the scan and the delete have finished when tap returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

    SettingsActivity activity = open();
    tap(activity, SettingsActivity.KEY_SCAN_MEDIA);
    // The scan indexes the song under its file URI, with the title taken from the row.
    Cache cache = CacheIndexHelper.getCache(activity, Uri.fromFile(song).toString());
    assertEquals("Song", cache.getTitle());
    assertEquals(song.getPath(), cache.getFilePath());

    tap(activity, SettingsActivity.KEY_DELETE_CACHE);
    assertEquals(activity.getString(R.string.msg_delete_successful), ShadowToast.getTextOfLatestToast());
  }
}
