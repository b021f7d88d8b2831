package jp.co.melvovo.android.localplayer.core.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * What a loader hands to its list: the entries found, and the rows to show (entries with their
 * header, index and space rows).
 */
public class SearchResult {
  public List<RecyclerItem> items = new ArrayList<RecyclerItem>();
  public List<RecyclerItem> displayItems = new ArrayList<RecyclerItem>();
  /** Set when a query, target or filter narrowed the result. */
  public boolean searchMode;
  /** The failure's text when the folder or playlist could not be read; null when it was. */
  public String error;
}
