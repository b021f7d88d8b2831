/*
 * Drives MainActivity under Robolectric with the player service bound and checks its navigation
 * drawer: the rows it builds, which rows are greyed, and what a tap or long press stores in
 * Setting. It also checks that the bottom control bar opens the now-playing page. Rows are reached
 * by position, so each test depends on the drawer order asserted first: headers Local, Cloud and
 * Other, with SD card, Playlist and Cached at rows 1 to 3 and Settings at row 10.
 */
package jp.co.melvovo.android.localplayer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** Starts the main screen and lays its drawer list out tall enough to hold every row. */
    private RecyclerView start() {
        PlayerBinding.bind();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawerListView);
        // Zero measure specs mean unspecified. The explicit 600 by 4000 layout is what makes the
        // RecyclerView create a child for every row, since it only lays out views that fit its
        // height.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 4000);
        return drawer;
    }

    /**
     * Reads the title of each attached row in display order; a row that was not laid out would
     * simply be missing.
     */
    private static List<String> titles(RecyclerView drawer) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            titles.add(((TextView) drawer.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startsWithToolbarAndDrawerBuiltFromPopulateMenu() {
        RecyclerView drawer = start();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(List.of("Local", "SD card", "Playlist", "Cached", "Bookmark", "Task list",
                "Cloud", "No connected cloud services", "Other", "Equalizer", "Settings"), titles(drawer));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.textSubLabel)).getText().toString());
        // SD card (type 0) is the current source: its row is greyed, Cached is not.
        assertEquals(Color.GRAY, ((TextView) drawer.getChildAt(1).findViewById(R.id.textTitle)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) drawer.getChildAt(3).findViewById(R.id.textTitle)).getCurrentTextColor());
    }

    @Test
    public void playlistRowIsGreyedWhenPlaylistIsTheSource() {
        // Stored before start() because the drawer reads the selected source while it is built;
        // type 1 makes Playlist, row 2, the greyed row.
        new Setting(RuntimeEnvironment.getApplication()).setSelectedType(1);
        RecyclerView drawer = start();
        assertEquals(Color.GRAY, ((TextView) drawer.getChildAt(2).findViewById(R.id.textTitle)).getCurrentTextColor());
    }

    @Test
    public void tappingTheBarTurnsToTheNowPlayingPage() {
        start();
        View bar = activity.findViewById(R.id.controlRoot);
        // A down and an up at the same point form a tap; the one-second idle lets the pager's
        // posted or animated page change run.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void connectedEnabledCloudReplacesPlaceholder() {
        // Dropbox gets both its enabled flag and a stored token, while Box is only enabled with no
        // token. So only Dropbox should be listed as connected, and the placeholder row must go.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Setting.KEY_DROPBOX_ENABLED, true).putString("key.dropbox.token", "t")
                .putBoolean(Setting.KEY_BOXNET_ENABLED, true).commit();
        List<String> titles = titles(start());
        assertTrue(titles.contains("Dropbox"));
        assertTrue(!titles.contains("Box") && !titles.contains("No connected cloud services"));
    }

    @Test
    public void tappingSourceStoresItAndRestarts() {
        RecyclerView drawer = start();
        // Cached is stored as menu value 2; the activity then finishes and starts a fresh
        // MainActivity, which rebuilds with the new source.
        drawer.getChildAt(3).performClick(); // Cached
        assertEquals(2, new Setting(activity).getCurrentMenu());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionEntriesRunTheirAction() {
        RecyclerView drawer = start();
        drawer.getChildAt(10).performClick(); // Settings
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.co.melvovo.android.localplayer.activity.settings.SettingsActivity",
                started.getComponent().getClassName());
        // An action row such as Settings only starts its screen and leaves the stored menu at its
        // initial 0.
        assertEquals(0, new Setting(activity).getCurrentMenu());
    }

    @Test
    public void longPressSetsHome() {
        RecyclerView drawer = start();
        ShadowDialog.reset(); // the list page's loading dialog
        drawer.getChildAt(2).performLongClick(); // Playlist: not home-selectable
        // Playlist ignores the long press, so no dialog exists after the reset above.
        assertEquals(null, ShadowDialog.getLatestDialog());
        drawer.getChildAt(3).performLongClick(); // Cached
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the dialog's first item stores Cached, value 2, as the home type and shows a
        // toast.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(2, new Setting(activity).getHomeType());
        assertEquals("Set as the home screen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheBarBeforeTheServiceConnectsKeepsItIdle() {
        PlayerBinding.bind();
        // create() alone, without start, resume or looper idling, leaves the service connection
        // pending.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The binding is only handed over once the main looper runs.
        assertEquals(null, activity.getServiceHolder());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.progressBar);
        // A D-pad right press would normally step the bar forward; with no service holder its
        // progress must stay at 0.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, bar.getProgress());
    }
}
