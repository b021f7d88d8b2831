/*
 * Holds a playlist row's id, name, subtitle and contents text, reported to the list as a FileItem
 * row labelled with its name. audioStore stays false unless setAudioStore is called after
 * construction, so by default a row counts as an app playlist.
 */
package jp.co.melvovo.android.localplayer.core.bean;

/**
 * A playlist row: an app playlist (tb_playlist) or, when audioStore is set, a MediaStore one.
 */
public class PlaylistViewItem implements RecyclerItem.IRecyclerItem {
  private long id;
  private String name;
  private String subtitle;
  private String contents;
  private boolean audioStore;

  public PlaylistViewItem(long id, String name, String subtitle, String contents) {
    this.id = id;
    this.name = name;
    this.subtitle = subtitle;
    this.contents = contents;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Renaming also changes the row's label, since getLabel returns name.
   */
  public void setName(String name) {
    this.name = name;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getContents() {
    return contents;
  }

  public boolean isAudioStore() {
    return audioStore;
  }

  public void setAudioStore(boolean audioStore) {
    this.audioStore = audioStore;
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
