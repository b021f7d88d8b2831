// A stand-in for MyID3 (org.cmc.music), written from the app's calls: it reads a file's ID3 tags through mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    /** Returns null when the file has no ID3 tag. */
    public MusicMetadataSet read(File file) throws IOException, ID3ReadException {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (UnsupportedTagException e) {
            throw new ID3ReadException(file.getPath(), e);
        } catch (InvalidDataException e) {
            throw new ID3ReadException(file.getPath(), e);
        }
        if (!mp3.hasId3v1Tag() && !mp3.hasId3v2Tag()) {
            return null;
        }
        return new MusicMetadataSet(
                mp3.hasId3v1Tag() ? toMetadata(mp3.getId3v1Tag()) : null,
                mp3.hasId3v2Tag() ? toMetadata(mp3.getId3v2Tag()) : null);
    }

    private static MusicMetadata toMetadata(ID3v1 tag) {
        return new MusicMetadata(tag.getTitle(), tag.getArtist(), tag.getAlbum());
    }
}
