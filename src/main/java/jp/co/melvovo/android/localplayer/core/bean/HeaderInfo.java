/*
 * List header row whose label is the text given at construction; its type is always Header.
 */
package jp.co.melvovo.android.localplayer.core.bean;

/**
 * ヘッダ情報
 */
public class HeaderInfo implements RecyclerItem.IRecyclerItem {
  private String text;

  public HeaderInfo(String text) {
    this.text = text;
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.Header;
  }

  @Override
  public String getLabel() {
    return text;
  }
}
