/*
 * Butter Knife view binder for AmpacheAuthActivity. inject looks up seven views in the source and
 * assigns them to the activity's fields. It also wires the buttonCheck view so that a click calls
 * onClickButton. reset clears those fields again.
 */
package jp.co.melvovo.android.localplayer.activity.clouds.ampache;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class AmpacheAuthActivity$$ViewInjector {
  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.activity.clouds.ampache.AmpacheAuthActivity target, Object source) {
    // findRequiredView throws when the id is absent from the source. The string only names the
    // binding in that error.
    target.editServerId = (android.widget.AutoCompleteTextView) finder.findRequiredView(source, R.id.edit_ampache_serverId, "field 'mEditAmpacheServerId'");
    target.editServerUrl = (android.widget.AutoCompleteTextView) finder.findRequiredView(source, R.id.edit_ampache_serverurl, "field 'mEditAmpacheServerurl'");
    target.editApiPath = (android.widget.EditText) finder.findRequiredView(source, R.id.edit_ampache_ampacheapi, "field 'mEditAmpacheApi'");
    target.editUserId = (android.widget.EditText) finder.findRequiredView(source, R.id.edit_ampache_userid, "field 'mEditAmpacheUserid'");
    target.editPassword = (android.widget.EditText) finder.findRequiredView(source, R.id.edit_ampache_password, "field 'mEditAmpachePassword'");
    target.textConfirm = (android.widget.TextView) finder.findRequiredView(source, R.id.textConfirm, "field 'mTextConfirm'");
    target.editLimit = (android.widget.EditText) finder.findRequiredView(source, R.id.edit_ampache_limit, "field 'mEditAmpacheLimit'");
    android.view.View view;
    view = finder.findRequiredView(source, R.id.buttonCheck, "method 'onClickButton'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
          // The clicked view is cast to Button, so R.id.buttonCheck must be a Button in the
          // layout.
          target.onClickButton((android.widget.Button) v);
        }
      });
  }

  /**
   * Only the view fields are cleared; the click listener set in inject stays on its view.
   */
  public static void reset(jp.co.melvovo.android.localplayer.activity.clouds.ampache.AmpacheAuthActivity target) {
    target.editServerId = null;
    target.editServerUrl = null;
    target.editApiPath = null;
    target.editUserId = null;
    target.editPassword = null;
    target.textConfirm = null;
    target.editLimit = null;
  }
}
