/*
 * Tests the now-playing page, AlbumArtFragment, inside MainActivity against the MediaPlayerService
 * that PlayerBinding hands back. Tracks are empty files whose lengths are registered with
 * ShadowMediaPlayer. start registers a play order, builds the activity, feeds the started-service
 * intents to the service, and turns the pager to the page. Time moves only when the test idles the
 * paused main looper, so seek repeats, fades and track ends happen at the idle calls. AsyncTasks
 * run inline, and tearDown takes down whatever controller the test last built.
 */
package jp.co.melvovo.android.localplayer.fragment.albumart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayerService service;
    private ActivityController<MainActivity> controller;
    private AlbumArtFragment page;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread at once, so a RegisterPlayOrderTask has finished
        // when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = PlayerBinding.bind();
    }

    @After
    public void tearDown() {
        // Every test calls start, so controller is set here; tests that build a second activity
        // leave the latest one to be torn down.
        controller.pause().stop().destroy();
    }

    /** A local track file the player knows the length of. */
    public static RecyclerItem track(String title, int duration) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "music/" + title + ".mp3");
        // The music folder may not exist before the first track is made.
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaMetaInfo info = new MediaMetaInfo();
        info.setPath(file.getPath());
        info.setTitle(title);
        info.setArtist("Artist " + title);
        info.setAlbum("Album");
        info.setDuration(duration);
        return new RecyclerItem(info);
    }

    /** Plays the tracks from the first and shows the now-playing page. */
    private void start(RecyclerItem... tracks) {
        // Replaces the play order with the given tracks; with no tracks the order is left empty.
        new RegisterPlayOrderTask(app, null, null, RegisterType.Replace).execute(tracks);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        deliver();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1, false);
        idle(0);
        // Picks the AlbumArtFragment among the activity's fragments; if there were several, the
        // last one would win.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumArtFragment) {
                page = (AlbumArtFragment) f;
            }
        }
    }

    /** Hands the service what the screens started it with. */
    private void deliver() {
        // The first idle runs posted work that may start the service; each queued start intent is
        // then passed to onStartCommand, and the last idle runs what the service posts in turn.
        idle(0);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
        idle(0);
    }

    private void seek(int ms) {
        service.seekTo(ms);
        idle(0);
    }

    private static void idle(long ms) {
        // idleFor moves the fake clock forward and runs every task that falls due; idle(0) runs
        // only tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(View v) {
        v.performClick();
        // A click may start the service with an intent, which only reaches it through deliver.
        deliver();
    }

    private String bar(int id) {
        // Reads from the control bar under controlRoot, not from the page, so the two views are
        // checked separately.
        return ((TextView) controller.get().findViewById(R.id.controlRoot).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTrackAndFollowsProgressAndTrackChanges() throws Exception {
        start(track("A", 3000), track("B", 4000));
        assertEquals("A", bar(R.id.textTitle));
        assertEquals("Artist A - Album", bar(R.id.textSubTitle));
        assertEquals("00:03", page.textTotalTime.getText().toString());
        // A starts at 0; after the seek, 2000 ms shows as 00:02, and 1100 ms more reaches 3100,
        // past A's 3000 ms end, so B follows.
        seek(2000);
        assertEquals("00:02", page.textTime.getText().toString());
        idle(1100);
        assertEquals("B", page.track.getTitle());
        assertEquals("B", bar(R.id.textTitle));
        assertEquals("00:04", page.textTotalTime.getText().toString());
    }

    @Test
    public void playPausesAndTheHeldSeekStepGrowsAndIsClamped() throws Exception {
        // A track of 2,000,000 ms, so the held steps below never reach its end.
        start(track("A", 2000000));
        // The track starts playing, so the first tap pauses it.
        tap(page.btnPlay);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.button_play_dark, shadowOf(page.btnPlay.getDrawable()).getCreatedFromResId());
        seek(0);
        // Pressing makes one 5 s step at once: 0 becomes 5000.
        press(page.btnFastforward, MotionEvent.ACTION_DOWN);
        assertEquals(5000, service.getPosition());
        // Repeats come every 500 ms: 6500 ms adds 13 steps, so 14 steps of 5 s make 70000.
        hold(6500); // 14 steps of 5 s
        assertEquals(70000, service.getPosition());
        // At 7 s held the step grows to 10 s: 70000 + 10000 = 80000.
        hold(500); // held 7 s: 10 s steps
        assertEquals(80000, service.getPosition());
        // 23000 ms more is 46 repeats, ending at 30 s held: 45 steps of 10 s, then one of 20 s at
        // 30 s, giving 550000.
        hold(23000); // held 30 s: 20 s steps
        assertEquals(80000 + 45 * 10000 + 20000, service.getPosition());
        press(page.btnFastforward, MotionEvent.ACTION_UP);
        // After release a further second adds no step.
        idle(1000);
        assertEquals(550000, service.getPosition());

        // One 5 s step from 1997000 would pass 2000000, so it stops at the track's length.
        seek(1997000);
        press(page.btnFastforward, MotionEvent.ACTION_DOWN);
        press(page.btnFastforward, MotionEvent.ACTION_UP);
        assertEquals(2000000, service.getPosition());
        seek(3000);
        // One 5 s step back from 3000 stops at 0.
        press(page.btnRewind, MotionEvent.ACTION_DOWN);
        press(page.btnRewind, MotionEvent.ACTION_UP);
        assertEquals(0, service.getPosition());

        tap(page.btnPlay);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.button_pause_dark, shadowOf(page.btnPlay.getDrawable()).getCreatedFromResId());
    }

    /** Keeps the button held, one repeat interval after another. */
    private static void hold(int ms) {
        for (int t = 0; t < ms; t += 500) {
            idle(500);
        }
    }

    private static void press(View v, int action) {
        // Down and up events at (1, 1), stamped with the current uptime; idle(0) runs what the
        // touch posts.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle(0);
    }

    @Test
    public void repeatCyclesOffOneAllAndShuffleToggles() throws Exception {
        start(track("A", 3000), track("B", 3000));
        // White is the colour the test expects for a switched-on state.
        int white = app.getResources().getColor(R.color.siro);
        // Repeat cycles 0, 1, 2 and back to 0; mode 1 reads REP1, others REP, and only modes 1 and
        // 2 are white.
        for (int mode : new int[] {1, 2, 0}) {
            tap(page.textStateRepeat);
            assertEquals(mode, service.getRepeatMode());
            assertEquals(mode == 1 ? "REP1" : "REP", page.textStateRepeat.getText().toString());
            assertEquals(mode != 0, page.textStateRepeat.getCurrentTextColor() == white);
        }
        tap(page.textStateShuffle);
        assertTrue(service.isShuffle());
        assertEquals(white, page.textStateShuffle.getCurrentTextColor());

        // Repeat one plays the same track again.
        tap(page.textStateRepeat);
        idle(3100);
        assertEquals("A", PlayOrderHelper.getCurrentTrack(app).getTitle());
    }

    @Test
    public void bookmarkSavesStartAndLengthAndEndsAtATrackChange() throws Exception {
        start(track("A", 300000), track("B", 3000));
        // The bookmark opens at 10 s and the second tap at 25 s closes it, pauses playback, and
        // opens the save dialog: 15 s long.
        seek(10000);
        tap(page.textStateBookmark);
        seek(25000);
        tap(page.textStateBookmark);
        assertFalse(service.isPlaying());
        save("Intro");
        assertEquals("Bookmark Intro saved (00:10 - 00:25)", ShadowToast.getTextOfLatestToast());

        // Started on A and still open when B begins: it ends at A's end.
        seek(299000);
        tap(page.textStateBookmark);
        assertTrue(service.isPlaying());
        // A ends at 300000, 1000 ms after the bookmark opened at 299000, so the saved length is 1
        // s and the title stays A.
        idle(1100);
        assertEquals("B", page.track.getTitle());
        save("Outro");

        Cursor c = app.getContentResolver().query(PlaylistContentProvider.bookmarkUri,
                new String[] {"f_title", "f_orig_title", "f_position / 1000", "f_duration / 1000"}, null, null, "_id");
        String rows = "";
        while (c.moveToNext()) {
            rows += c.getString(0) + " " + c.getString(1) + " " + c.getLong(2) + " " + c.getLong(3) + ";";
        }
        c.close();
        assertEquals("Intro A 10 15;Outro A 299 1;", rows);
    }

    @Test
    public void bookmarkStartedWithoutATrackEndsWhenOneBeginsAndWaitsForTheService() throws Exception {
        // No tracks, so the bookmark opens without a track.
        start();
        tap(page.textStateBookmark);
        // Pausing and stopping the activity, then resuming it once B is registered, lets the page
        // pick up B as a new track.
        controller.pause().stop(); // B is played from another screen
        new RegisterPlayOrderTask(app, null, null, RegisterType.Replace).execute(track("B", 3000));
        deliver();
        controller.restart().start().resume();
        idle(0);
        assertEquals("B", page.track.getTitle());
        save("Empty"); // no track to keep it on
        assertEquals(0, app.getContentResolver().query(PlaylistContentProvider.bookmarkUri, null, null, null, null).getCount());
        controller.pause().stop().destroy();

        // Tapped before the service is connected: nothing is recorded.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlayerService.class));
        start(track("A", 3000));
        tap(page.textStateBookmark);
        assertEquals(app.getResources().getColor(R.color.nezumi), page.textStateBookmark.getCurrentTextColor());
    }

    @Test
    public void aPageDetachedAndAttachedAgainShowsItsKeptView() throws Exception {
        start(track("A", 3000));
        View view = page.getView();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        // Detaching and attaching again must reuse the same view, still in the pager and showing
        // A's 3 s length.
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        assertEquals(view, page.getView());
        assertEquals(controller.get().findViewById(R.id.pager), view.getParent());
        assertEquals("00:03", page.textTotalTime.getText().toString());
    }

    private void save(String title) {
        // The save dialog is found by the tag it is shown under; a positive click saves the title
        // typed in.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("BookmarkSaveDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_title)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void effectTogglesSwitchTheService() throws Exception {
        start(track("A", 3000));
        // Turning the equalizer on in the service also turns its toggle white.
        tap(page.textStateEQ);
        assertTrue(service.getEqualizer().getEnabled());
        assertEquals(app.getResources().getColor(R.color.siro), page.textStateEQ.getCurrentTextColor());
        ((ShadowAudioEffect) Shadow.extract(service.getVirtualizer())).setErrorCode(AudioEffect.ERROR);
        tap(page.textState3D);
        assertFalse(service.getVirtualizer().getEnabled());
        assertEquals("The effect could not be switched", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crossFadeOverlapsTwoPlayersNearATracksEndAndItsLabelFollows() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of every player created after this point, in creation order.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        service = PlayerBinding.bind(); // one whose players are all seen
        start(track("A", 10500), track("B", 10500), track("C", 3000));
        tap(page.textStateCrossFade);
        assertEquals(app.getResources().getColor(R.color.siro), page.textStateCrossFade.getCurrentTextColor());
        idle(7800); // A fades out from 6 s to 11 s
        assertEquals("B", page.track.getTitle());
        // At 7800 ms B is current, and both players play during the overlap, one fading out and
        // the other fading in.
        assertTrue(players.get(0).isReallyPlaying() && players.get(1).isReallyPlaying());
        assertTrue(players.get(0).getLeftVolume() < 1 && players.get(1).getLeftVolume() > 0);
        // At 11100 ms A's 10500 ms length is over, so the first player is released and the second
        // one is at full volume.
        idle(3300);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(1f, players.get(1).getLeftVolume(), 0f);

        // Off: C follows on the same player.
        tap(page.textStateCrossFade);
        assertEquals(app.getResources().getColor(R.color.nezumi), page.textStateCrossFade.getCurrentTextColor());
        idle(5500);
        assertEquals("C", page.track.getTitle());
        // No third player was created, so C played on B's player.
        assertEquals(2, players.size());
    }

    @Test
    public void lyricsComeFromTheFileAndAreStoredElseAToast() throws Exception {
        RecyclerItem a = track("A", 3000);
        // A lyrics file beside A.mp3 with the same base name is what the lyric toggle reads.
        FileWriter w = new FileWriter(new File(app.getFilesDir(), "music/A.lrc"));
        w.write("la la");
        w.close();
        start(a, track("B", 3000));
        tap(page.textStateLyric);
        // The file text is shown and also stored in the cache index under the track's URI.
        assertEquals("la la", page.textLyrics.getText().toString());
        assertEquals("la la", CacheIndexHelper.getLyrics(app, page.track.getUri()));
        assertEquals(View.VISIBLE, page.scrollLyrics.getVisibility());

        // The toggle goes off, 3100 ms moves on to B, which has no lyrics file, and turning it on
        // again gives a toast.
        tap(page.textStateLyric);
        idle(3100);
        tap(page.textStateLyric);
        assertEquals("No lyrics for this track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void lyricsGetTheRoomBetweenTheTogglesAndTheTimes() throws Exception {
        start(track("A", 3000));
        tap(page.textStateLyric);
        assertTrue(page.scrollLyrics.getHeight() > 0);
        assertEquals(page.getView().findViewById(R.id.stateRow).getBottom(), page.scrollLyrics.getTop());
        assertEquals(page.textContents.getTop(), page.scrollLyrics.getBottom());
    }

    @Test
    public void tagMenuFindsArtBesideTheTrackAndOpensTheEditor() throws Exception {
        start(track("A", 3000));
        // No image is in the music folder yet, so the search shows a toast.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_tag_search));
        idle(0);
        assertEquals("No cover art found", ShadowToast.getTextOfLatestToast());

        // An image in the track's folder is then taken as the album art of both the page's track
        // and the current track in the play order.
        File cover = new File(app.getFilesDir(), "music/cover.jpg");
        cover.createNewFile();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_tag_search));
        idle(0);
        assertEquals(cover.getPath(), page.track.getAlbumArt());
        assertEquals(cover.getPath(), PlayOrderHelper.getCurrentTrack(app).getAlbumArt());

        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_tag_edit));
        // The editor is started with the track's URI as the first target.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(page.track.getUri(), edit.getStringArrayExtra("key.target.uris")[0]);
    }

    @Test
    public void visualizerDrawsTheCaptureOnlyWhileThePageIsVisible() throws Exception {
        // A 300 s track, so it does not end during the test.
        start(track("A", 300000));
        View bars = page.getView().findViewById(R.id.viewVisualizerBars);
        byte[] loud = new byte[64];
        java.util.Arrays.fill(loud, (byte) 100);
        // A loud capture draws bars, so the sampled pixel is no longer transparent.
        service.onFftDataCapture(null, loud, 44100000);
        int drawn = pixel(bars);
        assertNotEquals(0, drawn);

        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // On page 2 the album art page is off screen: a silent capture must leave the drawing as
        // it was.
        swipe(pager, 2);
        service.onFftDataCapture(null, new byte[64], 44100000);
        assertEquals(drawn, pixel(bars));
        swipe(pager, 1);
        // Back on page 1 the silent capture is drawn, and the pixel clears to 0.
        service.onFftDataCapture(null, new byte[64], 44100000);
        assertEquals(0, pixel(bars));
    }

    /** Scrolls the pager to the page; two frames end the scroll. */
    private static void swipe(ViewPager pager, int item) {
        pager.setCurrentItem(item, true);
        idle(1000);
        pager.computeScroll();
        pager.computeScroll();
        // A last idle runs what the finished scroll posts.
        idle(100);
    }

    private static int pixel(View v) {
        // Lays out and draws the view at 40 by 40 and samples a pixel on its bottom row.
        v.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 39);
    }
}
