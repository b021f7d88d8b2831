/*
 * Holds a file row's name, icon resource and source object for the list. getLabel returns the same
 * name as getName, so a rename through setName changes what the row shows. The row type is always
 * FileItem.
 */
package jp.co.melvovo.android.localplayer.core.bean;

/**
 * A file row (a playlist or index file); data is the file object of its source.
 */
public class FileViewItem implements RecyclerItem.IRecyclerItem {
  private String name;
  private Object data;
  private int iconResId;

  public FileViewItem(String name, Object data, int iconResId) {
    this.name = name;
    this.data = data;
    this.iconResId = iconResId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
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
