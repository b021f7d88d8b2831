/*
 * Header row for a rating value: getType reports Header and getLabel renders the float with
 * String.valueOf, so 4.5f shows as "4.5" and 3f as "3.0".
 */
package jp.co.melvovo.android.localplayer.core.bean;

/**
 * ヘッダ情報
 */
public class RatingHeaderInfo implements RecyclerItem.IRecyclerItem {
  private float rating;

  public RatingHeaderInfo(float rating) {
    this.rating = rating;
  }

  public float getRating() {
    return rating;
  }

  @Override
  public String getLabel() {
    return String.valueOf(rating);
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.Header;
  }
}
