// A stand-in for MyID3's MusicMetadata (org.cmc.music), written from the app's calls: the title, artist and album of one tag.
package org.cmc.music.metadata;

public class MusicMetadata {
    private final String songTitle;
    private final String artist;
    private final String album;

    public MusicMetadata(String songTitle, String artist, String album) {
        this.songTitle = songTitle;
        this.artist = artist;
        this.album = album;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}
