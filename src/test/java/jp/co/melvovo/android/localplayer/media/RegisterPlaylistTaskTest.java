/*
 * Checks that RegisterPlaylistTask writes an index file that PlaylistParser can read back. Replace
 * first writes a and b, then Add writes c. Each execute(...).get() blocks until its task finishes,
 * so the two writes never overlap. The parser's filter skips nothing and builds a MediaMetaInfo
 * straight from each raw entry. Three entries, with a first and c last, show that Add appended
 * rather than replaced.
 */
package jp.co.melvovo.android.localplayer.media;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.localfile.PListItem;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;

@RunWith(RobolectricTestRunner.class)
public class RegisterPlaylistTaskTest {

    /**
     * Wraps a bare path in the item type the task takes; nothing else about the track is set.
     */
    private static RecyclerItem track(String path) {
        MediaMetaInfo info = new MediaMetaInfo();
        info.setPath(path);
        return new RecyclerItem(info);
    }

    @Test
    public void writesTheTracksToAnIndexFileThatTheParserReadsBack() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.index");
        new RegisterPlaylistTask(RuntimeEnvironment.getApplication(), null, null, file, RegisterType.Replace)
                .execute(track("/music/a.mp3"), track("/music/b.mp3")).get();
        new RegisterPlaylistTask(RuntimeEnvironment.getApplication(), null, null, file, RegisterType.Add)
                .execute(track("/music/c.mp3")).get();

        PlaylistParser parser = new PlaylistParser(RuntimeEnvironment.getApplication(), new PlaylistParser.AbstractFilter() {
            @Override
            public boolean isFilter(PListItem.TYPE type, String path) {
                // Answers false for every type and path.
                return false;
            }

            @Override
            public MediaMetaInfo find(PListItem.TYPE type, String data) {
                // Echoes each entry's raw data back as the path, so the written paths can be
                // compared as they are.
                MediaMetaInfo info = new MediaMetaInfo();
                info.setPath(data);
                return info;
            }
        });
        List<MediaMetaInfo> tracks = parser.parse(new FileViewItem("list.index", file, 0));
        // Two entries from the Replace run plus one from the Add run.
        assertEquals(3, tracks.size());
        assertEquals("/music/a.mp3", tracks.get(0).getFilePath());
        assertEquals("/music/c.mp3", tracks.get(2).getFilePath());
    }
}
