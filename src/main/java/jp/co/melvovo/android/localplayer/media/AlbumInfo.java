/*
 * Album data that can be sent between components as a Parcelable. writeToParcel and the private
 * Parcel constructor must keep the same field order (id, album, artist, artists, artPath, rating,
 * trackCount), so a new field has to go into both at the same place. getTitle and getLabel both
 * give the album name.
 */
package jp.co.melvovo.android.localplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * An album of the cache index (tb_album row with its rating). It travels in intents.
 */
public class AlbumInfo implements Parcelable, RecyclerItem.IRecyclerItem {
  /** tb_album _id; -1 when the album has no row. */
  public long id = -1;
  public String album;
  /** null for an album merged over several artists. */
  public String artist;
  /**
   * The list starts non-null because readStringList in the Parcel constructor fills an existing
   * list rather than creating one.
   */
  public List<String> artists = new ArrayList<String>();
  public String artPath;
  /**
   * Defaults to 0 when no rating has been set.
   */
  public float rating;
  public int trackCount;

  public AlbumInfo() {
  }

  private AlbumInfo(Parcel in) {
    id = in.readLong();
    album = in.readString();
    artist = in.readString();
    in.readStringList(artists);
    artPath = in.readString();
    rating = in.readFloat();
    trackCount = in.readInt();
  }

  public String getTitle() {
    return album;
  }

  public float getRating() {
    return rating;
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.MediaItem;
  }

  @Override
  public String getLabel() {
    return album;
  }

  @Override
  public int describeContents() {
    // 0 marks a parcel that holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(album);
    dest.writeString(artist);
    dest.writeStringList(artists);
    dest.writeString(artPath);
    dest.writeFloat(rating);
    dest.writeInt(trackCount);
  }

  public static final Parcelable.Creator<AlbumInfo> CREATOR = new Parcelable.Creator<AlbumInfo>() {
    @Override
    public AlbumInfo createFromParcel(Parcel in) {
      return new AlbumInfo(in);
    }

    @Override
    public AlbumInfo[] newArray(int size) {
      return new AlbumInfo[size];
    }
  };
}
