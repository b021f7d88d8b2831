/*
 * Artist data that can be sent between components as a Parcelable, read back by CREATOR through
 * the private Parcel constructor. Its reads must follow writeToParcel's order exactly: id, artist,
 * artPath, rating, trackCount, albumCount. A field added to one side only shifts every later
 * value. getTitle and getLabel both give the artist name.
 */
package jp.co.melvovo.android.localplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * An artist of the cache index (tb_artist row with its rating). It travels in intents.
 */
public class ArtistInfo implements Parcelable, RecyclerItem.IRecyclerItem {
  /** tb_artist _id; -1 when the artist has no row. */
  public long id = -1;
  public String artist;
  public String artPath;
  public float rating;
  public int trackCount;
  /**
   * Defaults to 0, as trackCount does, until set.
   */
  public int albumCount;

  public ArtistInfo() {
  }

  private ArtistInfo(Parcel in) {
    id = in.readLong();
    artist = in.readString();
    artPath = in.readString();
    rating = in.readFloat();
    trackCount = in.readInt();
    albumCount = in.readInt();
  }

  public String getTitle() {
    return artist;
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
    return artist;
  }

  @Override
  public int describeContents() {
    // 0 marks a parcel that holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(artist);
    dest.writeString(artPath);
    dest.writeFloat(rating);
    dest.writeInt(trackCount);
    dest.writeInt(albumCount);
  }

  public static final Parcelable.Creator<ArtistInfo> CREATOR = new Parcelable.Creator<ArtistInfo>() {
    @Override
    public ArtistInfo createFromParcel(Parcel in) {
      return new ArtistInfo(in);
    }

    @Override
    public ArtistInfo[] newArray(int size) {
      return new ArtistInfo[size];
    }
  };
}
