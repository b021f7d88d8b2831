/*
 * Robolectric tests of the play-order page on the main screen. The first test registers three
 * tracks as the play order and starts MainActivity. It hands each start intent to the bound
 * MediaPlayerService by hand, turns the pager to page 2 and reads the rows back through the list
 * adapter. After a little more than the first track's length of looper time, it expects the marker
 * to have moved from A to B. The second test drives the toolbar menu and checks which activities
 * it starts.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import static jp.co.melvovo.android.localplayer.fragment.albumart.AlbumArtFragmentTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.settings.SettingsActivity;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

@RunWith(RobolectricTestRunner.class)
public class PlayOrderFragmentTest {

    @Test
    public void listsThePlayOrderWithTheCurrentTrackMarkedAndFollowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask bodies inline on the calling thread, so the play order is fully
        // registered before the activity is built.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaPlayerService service = PlayerBinding.bind();
        new RegisterPlayOrderTask(app, null, null, RegisterType.Replace)
                .execute(track("A", 3000), track("B", 4000), track("C", 5000));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService intents. This loop feeds each queued intent to the
        // bound service in order until none is left, so playback actually begins.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2, false);
        // Lets the pager create the page-2 fragment before the fragment manager is searched for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = null;
        // The last PlayOrderFragment found wins. If none exists, list stays null and the next
        // assertion fails on it.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayOrderFragment) {
                list = (ListView) f.getView().findViewById(android.R.id.list);
            }
        }
        // Checks order and marking in one string: A is expected to be the current track right
        // after playback starts.
        assertEquals("A* B C", rows(list));
        // Builds a fresh row for index 1 with no view to recycle, so nothing from another row can
        // leak in.
        View b = list.getAdapter().getView(1, null, list);
        assertEquals("Artist B - Album - file", ((TextView) b.findViewById(R.id.textContents)).getText().toString());
        // B's 4000 ms duration is shown as minutes and seconds, 00:04.
        assertEquals("00:04", ((TextView) b.findViewById(R.id.textDuration)).getText().toString());

        // A recycled row whose art is still loading, rebound to a track with no art, drops that load.
        ((Track) ((RecyclerItem) list.getAdapter().getItem(1)).getData()).setAlbumArt("http://127.0.0.1:1/b.jpg");
        // A new row for index 1 starts loading the remote art, so ImageLoader records a pending
        // URI for its ImageView.
        View row = list.getAdapter().getView(1, null, list);
        ImageView art = (ImageView) row.findViewById(R.id.imageAlbumArt);
        assertNotNull(ImageLoader.getInstance().getLoadingUriForView(art));
        ((Track) ((RecyclerItem) list.getAdapter().getItem(2)).getData()).setAlbumArt("/none.jpg");
        // Passing row as the convert view rebinds the same ImageView to track C, whose art is a
        // local path. The assertion expects the pending load for that view to be gone.
        list.getAdapter().getView(2, row, list);
        assertNull(ImageLoader.getInstance().getLoadingUriForView(art));

        // 3100 ms runs just past A's 3000 ms, so the player should have moved on to B and the list
        // re-marked it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("A B* C", rows(list));
        // Drives the activity through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void menuOpensTheEditorOnThePlayOrderAndTheSettings() {
        PlayerBinding.bind();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_playorder, 0);
        // Takes the intent recorded for the edit action. The settings action's intent is read the
        // same way afterwards.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(SubMainActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("fragment.name.edit.playlist", edit.getStringExtra("fragment.name"));
        // With no type extra, the editor is expected to open on the play order rather than on a
        // named list.
        assertFalse(edit.hasExtra("type"));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The titles in order, the current track (bold, marked colour) starred. */
    private static String rows(ListView list) {
        // The marked colour is resolved from the same resources the adapter uses, so the
        // comparison below is exact.
        int marked = list.getResources().getColor(R.color.safecolor);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textTitle);
            // A row counts as current only when it is both bold and in the marked colour; either
            // one alone leaves it unstarred.
            boolean current = title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD
                    && title.getCurrentTextColor() == marked;
            // Spaces go only between titles, giving for example "A* B C" for three rows with the
            // first marked.
            sb.append(i > 0 ? " " : "").append(title.getText()).append(current ? "*" : "");
        }
        return sb.toString();
    }
}
