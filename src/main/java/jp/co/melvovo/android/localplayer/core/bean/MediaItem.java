package jp.co.melvovo.android.localplayer.core.bean;

/**
 * A row of the file picker dialogs and the tag editor. type: 0 back, 1 storage root, 2 folder,
 * 3 index file, 5 media or image file.
 */
public class MediaItem {
  public String name;
  public int type;
  public Object data;
  public boolean checked;
  public int iconResId;
  public String imagePath;

  public MediaItem(String name, int type, Object data) {
    this.name = name;
    this.type = type;
    this.data = data;
  }
}
