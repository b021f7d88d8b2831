package jp.co.melvovo.android.localplayer.core.bean;

import android.os.Parcelable;

/**
 * One row of a list: wraps its data and keeps the row's checked and saved scroll state.
 */
public class RecyclerItem {

  /**
   * Data that a row can show.
   */
  public interface IRecyclerItem {
    RecyclerItemType getType();

    String getLabel();
  }

  /**
   * The kinds an item can report from getType(); both header classes report Header.
   */
  public enum RecyclerItemType {
    Header,
    Footer,
    Index,
    FileItem,
    MediaItem,
    Space,
  }

  private IRecyclerItem data;
  private boolean checked;
  private Parcelable savedState;

  public RecyclerItem(IRecyclerItem data) {
    this.data = data;
  }

  public Object getData() {
    return data;
  }

  public RecyclerItemType getType() {
    return data.getType();
  }

  public String getTitle() {
    return data.getLabel();
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public Parcelable getSavedState() {
    return savedState;
  }

  public void setSavedState(Parcelable savedState) {
    this.savedState = savedState;
  }
}
