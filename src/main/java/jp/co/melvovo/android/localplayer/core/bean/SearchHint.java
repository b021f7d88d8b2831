package jp.co.melvovo.android.localplayer.core.bean;

import java.util.ArrayList;

/**
 * A query being built: where clause with its arguments and sort order.
 */
public class SearchHint {
  public int searchType;
  public String where = "";
  public ArrayList<String> whereArgs = new ArrayList<String>();
  public String sortOrder;
}
