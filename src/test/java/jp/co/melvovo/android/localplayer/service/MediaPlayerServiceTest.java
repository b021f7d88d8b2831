/*
 * Drives MediaPlayerService under Robolectric against the play order stored through
 * PlayOrderHelper. Each test registers tracks with RegisterPlayOrderTask, starts or commands the
 * service with action intents, then advances the main looper's clock so the shadow media player
 * finishes tracks. Every helper idles the main looper after acting, so the callbacks posted by the
 * task or the service have run before the asserts read the service or PlayOrderHelper.
 */
package jp.co.melvovo.android.localplayer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a track whose file is /music/<title>.mp3 and tells ShadowMediaPlayer how long that
     * file plays, so the service can open and finish it.
     */
    static RecyclerItem track(String title) {
        MediaMetaInfo info = new MediaMetaInfo();
        info.setPath("/music/" + title + ".mp3");
        info.setTitle(title);
        info.setArtist("Artist " + title);
        info.setAlbum("Album");
        info.setDuration(3000);
        // The data source is built from the same path as setPath, and MediaInfo(3000, 0) gives a
        // 3000 ms length with no preparation delay; every later idleFor of 3100 ms relies on this
        // length to end one track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File("/music/" + title + ".mp3"))), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return new RecyclerItem(info);
    }

    static void register(RegisterType type, RecyclerItem... items) throws Exception {
        RegisterPlayOrderTask task = new RegisterPlayOrderTask(RuntimeEnvironment.getApplication(), null, null, type);
        // get() blocks until the background work ends; idling then runs what the task posted to
        // the main thread, such as the service start that the first test reads back.
        task.execute(items).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayerService start(String action) {
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class,
                new Intent(action)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void command(MediaPlayerService service, String action) {
        // Calls onStartCommand directly on the already created instance with start id 2, after the
        // id 1 used in start, so one service object receives several commands in a row.
        service.onStartCommand(new Intent(action), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String current() {
        return PlayOrderHelper.getCurrentTrack(app).getTitle();
    }

    @Test
    public void replaceFillsThePlayOrderAndPlaysTheFirst() throws Exception {
        register(RegisterType.Replace, track("A"), track("B"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("reset", started.getAction());

        MediaPlayerService service = start(started.getAction());
        assertTrue(service.isPlaying());
        assertEquals("A", current());
        assertEquals(2, PlayOrderHelper.getCurrentTrack(app).getPlayState());
        // 3000 comes from the MediaInfo registered in track, not from a real file.
        assertEquals(3000, service.getDuration());
    }

    @Test
    public void addAppendsAndInsertGoesAfterTheCurrentTrack() throws Exception {
        register(RegisterType.Insert, track("A"));
        register(RegisterType.Insert, track("B"));
        // No current track: Insert puts the tracks at the top.
        assertEquals("B", PlayOrderHelper.getTrack(app, 2).getTitle());
        MediaPlayerService service = start("playpause");
        assertEquals("B", current());

        register(RegisterType.Add, track("C"));
        register(RegisterType.Insert, track("D"), track("E"));
        // Trace: B plays, Insert puts D and E right after it, Add put C at the end, and A,
        // registered first, stays between E and C.
        assertEquals("B D E A C", order(service));
    }

    private String order(MediaPlayerService service) {
        StringBuilder sb = new StringBuilder();
        // Repeat off makes the walk end once the last track finishes, and the cap of 10 steps
        // stops the loop if playback never ends.
        service.setRepeatMode(0);
        for (int i = 0; i < 10 && service.isPlaying(); i++) {
            sb.append(sb.length() > 0 ? " " : "").append(current());
            // 3100 ms is past the 3000 ms length, so each step lets the current track complete and
            // the service move on to the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        }
        return sb.toString();
    }

    @Test
    public void playPauseSeekAndTheEndOfThePlayOrderWithEachRepeatMode() throws Exception {
        register(RegisterType.Replace, track("A"), track("B"));
        MediaPlayerService service = start("reset");
        command(service, "playpause");
        assertFalse(service.isPlaying());
        assertEquals(3, PlayOrderHelper.getCurrentTrack(app).getPlayState());
        command(service, "playpause");
        assertTrue(service.isPlaying());
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());

        // Repeat off: past the last track the player stops on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("B", current());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(service.isPlaying());
        assertEquals("B", current());
        assertEquals(1, PlayOrderHelper.getCurrentTrack(app).getPlayState());

        // Repeat all wraps to the first track, repeat one plays the same again.
        service.setRepeatMode(2);
        // B stopped at its end; playpause starts it again, and with repeat all its end after 3100
        // ms leads back to A.
        command(service, "playpause");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("A", current());
        service.setRepeatMode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("A", current());
        assertTrue(service.isPlaying());

        // Shuffle picks another track.
        service.setRepeatMode(0);
        service.setShuffle(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // With only A and B registered, a track other than A can only be B, so this assert does
        // not depend on the random pick.
        assertEquals("B", current());
    }

    @Test
    public void anEmptyPlayOrderPlaysNothing() {
        // Nothing is registered here, so the play order is empty; both playpause and reset must
        // leave the player stopped, no current track and a duration of 0.
        MediaPlayerService service = start("playpause");
        assertFalse(service.isPlaying());
        command(service, "reset");
        assertFalse(service.isPlaying());
        assertNull(PlayOrderHelper.getCurrentTrack(app));
        assertEquals(0, service.getDuration());
    }
}
