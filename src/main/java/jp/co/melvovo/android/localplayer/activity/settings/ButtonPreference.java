/*
 * A preference row built from R.layout.preference_button, with a Button whose text can be set by
 * the caller; clicks on the row are forwarded to a listener set by the caller. setButtonText can
 * be called before or after the view exists. The text is kept in a field, applied in getView, and
 * also pushed at once to a button that is already bound. The listener runs only through onClick,
 * which getView registers on the whole row view.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.melvovo.android.localplayer.free.R;

/**
 * ボタンのみ設定するカスタムPreferenceクラスです。
 */
public class ButtonPreference extends Preference implements View.OnClickListener {
	
    private Button button;                          // <Button>
    private String buttonText;                 // ButtonPreferenceに設定するテキスト
    private View.OnClickListener clickListener;     // ボタンのイベントリスナ

	public ButtonPreference(Context context) {
		super(context);
		initView();
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * ビューを初期化
	 */
	private void initView() {
		// All three constructors funnel here, so the custom layout is in place before the
		// framework builds the view.
		setLayoutResource(R.layout.preference_button);
		button = null;
		buttonText = null;
		clickListener = null;
	}

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);

        // このPreferenceのビュー全体にクリックイベント
        view.setOnClickListener(this);
        // このPreferenceにキーを保持（同じActivity上に複数のButtonPreferenceが配置できる場合のために
        view.setTag(this.getKey());

        // <Button> タグを取得して、テキストを設定
        button = (Button)view.findViewById(R.id.preference_button);
        if (buttonText != null) {
            button.setText(buttonText);
        }

        /*
         * <Button>をフレームに入れるパターンでは必要です
         */
        LinearLayout frame = (LinearLayout)view.findViewById(android.R.id.widget_frame);
        frame.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * ボタンのテキストを設定
     * @param text String
     */
    public void setButtonText(String text) {
        this.buttonText = text;
        // If getView has not run yet, only the field is set, and getView applies the text when the
        // row is built.
        if (button != null) {
            button.setText(this.buttonText);
        }
    }

    /**
     * ボタンにクリックイベントを登録
     * @param listener View.OnClickListener
     */
    public void setOnButtonClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * クリックリスナ
     * @param v
     */
    @Override
    public void onClick(View v) {
        // v is the row view, whose tag is this preference's key. One listener can therefore tell
        // several ButtonPreferences apart through v.getTag().
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
