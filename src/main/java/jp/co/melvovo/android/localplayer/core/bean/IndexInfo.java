package jp.co.melvovo.android.localplayer.core.bean;

/**
 * Index row (a section letter or title) between list entries.
 */
public class IndexInfo implements RecyclerItem.IRecyclerItem {
  private String title;

  public IndexInfo(String title) {
    this.title = title;
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.Index;
  }

  @Override
  public String getLabel() {
    return title;
  }
}
