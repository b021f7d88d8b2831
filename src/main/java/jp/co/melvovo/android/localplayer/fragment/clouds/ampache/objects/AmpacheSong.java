/*
 * Holds one song entry of an Ampache answer and exposes it both as a playable track and as a media
 * row labelled by its title. The private uri is separate from the public url field and is filled
 * only through setUri, so getUri and getMediaId return null until setUri has been called.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * A song on the server; played and rated by its stream URI.
 */
public class AmpacheSong extends AmpacheObject implements ITrack {
    public String title;
    public String artist;
    public String artistId;
    public String album;
    public String albumId;
    public String art;
    public String url;
    public String mime;
    public int track;
    public long size;
    /** duration in ms */
    public long time;
    public float rating;
    /**
     * Both getUri and getMediaId return this value, so a song's media id and its play URI are
     * always equal.
     */
    private String uri;

    public String getName() {
        return title;
    }

    /**
     * The media id is the stream URI, as for every track.
     */
    public String getMediaId() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public String getAlbumArt() {
        return art;
    }

    @Override
    public String getMimeType() {
        return mime;
    }

    @Override
    public long getDuration() {
        // Returns time unchanged, so it is in the same unit the field holds.
        return time;
    }

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.MediaItem;
    }

    @Override
    public String getLabel() {
        return title;
    }
}
