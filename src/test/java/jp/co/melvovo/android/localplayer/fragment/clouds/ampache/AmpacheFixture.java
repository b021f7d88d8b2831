package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import ampache.AmpacheServer;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import jp.co.melvovo.android.localplayer.core.MyApplication;

/**
 * The Ampache stand-in on 127.0.0.1 (port chosen by the system) over a folder with two tagged
 * songs (Alpha by X on P, a rock song from 2020; Beta by Y on Q, new), a video and a playlist of
 * Beta. User "user", password "pw".
 */
public class AmpacheFixture {
    public static final long OLD = 1577836800000L; // 2020-01-01

    public static AmpacheServer start(File dir) throws Exception {
        mp3(dir, "a.mp3", "Alpha", "X", "P").setLastModified(OLD);
        mp3(dir, "b.mp3", "Beta", "Y", "Q");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "clip.mp4"))) {
            out.write(new byte[100]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "list.m3u"))) {
            out.write("b.mp3\n".getBytes("UTF-8"));
        }
        AmpacheServer server = new AmpacheServer(dir, 0, "user", "pw");
        server.start();
        return server;
    }

    public static String url(AmpacheServer server) {
        return "http://127.0.0.1:" + server.getListeningPort();
    }

    /** Stores a signed-in account for the server (as a successful check does). */
    public static AmpacheService signIn(AmpacheServer server, int limit) {
        AmpacheService service = MyApplication.getInstance().getAmpacheService();
        service.getPreferences("ampache").edit().putString("key.serverurl", url(server))
                .putString("key.userid", "user").putString("key.password", "pw")
                .putInt("key.limit", limit).commit();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit()
                .putString(AmpacheService.KEY_TOKEN, "ampache").commit();
        service.reload();
        return service;
    }

    /** Runs the main looper until the condition holds (work on other threads posts to it). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) with an ID3v2 tag, genre Rock. */
    public static File mp3(File dir, String name, String title, String artist, String album)
            throws Exception {
        File raw = new File(dir, name + ".raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < 4; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                out.write(frame);
            }
        }
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setGenreDescription("Rock");
        mp3.setId3v2Tag(tag);
        File file = new File(dir, name);
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }
}
