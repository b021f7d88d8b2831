package jp.co.melvovo.android.localplayer.core.bean;

/**
 * A folder row; data is the folder object of its source (a File, or a cloud folder entry).
 */
public class FolderItem implements RecyclerItem.IRecyclerItem {
  private String name;
  private Object data;
  private int iconResId;

  public FolderItem(String name, Object data, int iconResId) {
    this.name = name;
    this.data = data;
    this.iconResId = iconResId;
  }

  public String getName() {
    return name;
  }

  public Object getData() {
    return data;
  }

  public int getIconResId() {
    return iconResId;
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.FileItem;
  }

  @Override
  public String getLabel() {
    return name;
  }
}
