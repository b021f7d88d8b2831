// A stand-in for MyID3's MusicMetadataSet (org.cmc.music), written from the app's calls: a file's ID3v1 and ID3v2 tags, merged on request.
package org.cmc.music.metadata;

public class MusicMetadataSet {
    private final MusicMetadata id3v1;
    private final MusicMetadata id3v2;

    /** Either tag may be null when the file lacks it. */
    public MusicMetadataSet(MusicMetadata id3v1, MusicMetadata id3v2) {
        this.id3v1 = id3v1;
        this.id3v2 = id3v2;
    }

    /** One set of values: each field from the ID3v2 tag, or from the ID3v1 tag where v2 lacks it. */
    public MusicMetadata getSimplified() {
        return new MusicMetadata(
                pick(id3v2 == null ? null : id3v2.getSongTitle(), id3v1 == null ? null : id3v1.getSongTitle()),
                pick(id3v2 == null ? null : id3v2.getArtist(), id3v1 == null ? null : id3v1.getArtist()),
                pick(id3v2 == null ? null : id3v2.getAlbum(), id3v1 == null ? null : id3v1.getAlbum()));
    }

    private static String pick(String preferred, String other) {
        return preferred != null && preferred.length() > 0 ? preferred : other;
    }
}
