/*
 * Blank spacer row for a recycler list; it reports type Space and has no label, returning null.
 */
package jp.co.melvovo.android.localplayer.core.bean;

public class SpaceItem implements RecyclerItem.IRecyclerItem {

  public SpaceItem() {
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.Space;
  }

  @Override
  public String getLabel() {
    return null;
  }
}
