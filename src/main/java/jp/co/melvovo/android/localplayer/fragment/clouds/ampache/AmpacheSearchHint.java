package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import jp.co.melvovo.android.localplayer.core.bean.SearchHint;

/**
 * An Ampache request: the action and the id of the item it lists.
 */
public class AmpacheSearchHint extends SearchHint {
    public String action;
    public String id;
}
