/*
 * Binds the album-art screen's widgets into AlbumArtFragment's package-private fields, and clears
 * those fields again. inject finds each of the seventeen views by id under source through the
 * ButterKnife Finder, casts it to the field's type and stores it. reset sets the same seventeen
 * fields to null, so the fragment stops referencing the views.
 */
package jp.co.melvovo.android.localplayer.fragment.albumart;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.core.view.RepeatingImageButton;
import jp.co.melvovo.android.localplayer.fragment.view.VisualizerView;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * ButterKnife.inject(this, rootView) in AlbumArtFragment.onCreateView reaches inject here, so
 * every field below is set before the listeners there are attached to these views.
 */
public class AlbumArtFragment$$ViewInjector {
    /**
     * findRequiredView throws when an id is absent under source, putting the quoted field text in
     * its message. A view of a different class makes the cast throw instead, so a layout that
     * drops or retypes one of these views fails here, on view creation, rather than on first use.
     */
    public static void inject(Finder finder, final AlbumArtFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.visualizerPluginView, "field 'mVisualizerPluginView'");
        target.visualizerView = (VisualizerView) view;
        view = finder.findRequiredView(source, R.id.btnRewind, "field 'mBtnRewind'");
        target.btnRewind = (RepeatingImageButton) view;
        view = finder.findRequiredView(source, R.id.btnPlay, "field 'mBtnPlay'");
        target.btnPlay = (ImageButton) view;
        view = finder.findRequiredView(source, R.id.btnFastforward, "field 'mBtnFastforward'");
        target.btnFastforward = (RepeatingImageButton) view;
        view = finder.findRequiredView(source, R.id.textStateShuffle, "field 'mTextStateShuffle'");
        target.textStateShuffle = (TextView) view;
        view = finder.findRequiredView(source, R.id.textStateRepeat, "field 'mTextStateRepeat'");
        target.textStateRepeat = (TextView) view;
        view = finder.findRequiredView(source, R.id.textStateCrossFade, "field 'mTextStateCrossFade'");
        target.textStateCrossFade = (TextView) view;
        view = finder.findRequiredView(source, R.id.textStateEQ, "field 'mTextStateEQ'");
        target.textStateEQ = (TextView) view;
        view = finder.findRequiredView(source, R.id.textState3D, "field 'mTextState3D'");
        target.textState3D = (TextView) view;
        view = finder.findRequiredView(source, R.id.textStateBASS, "field 'mTextStateBASS'");
        target.textStateBASS = (TextView) view;
        view = finder.findRequiredView(source, R.id.textStateLyric, "field 'mTextStateLyric'");
        target.textStateLyric = (TextView) view;
        view = finder.findRequiredView(source, R.id.textStateBookmark, "field 'mTextStateBookmark'");
        target.textStateBookmark = (TextView) view;
        view = finder.findRequiredView(source, R.id.textTime, "field 'mTextTime'");
        target.textTime = (TextView) view;
        view = finder.findRequiredView(source, R.id.textTotalTime, "field 'mTextTotalTime'");
        target.textTotalTime = (TextView) view;
        view = finder.findRequiredView(source, R.id.scrollLyrics, "field 'mScrollLyrics'");
        target.scrollLyrics = (ScrollView) view;
        view = finder.findRequiredView(source, R.id.textLyrics, "field 'mTextLyrics'");
        target.textLyrics = (TextView) view;
        view = finder.findRequiredView(source, R.id.textContents, "field 'mTextContents'");
        target.textContents = (RelativeLayout) view;
    }

    /**
     * Only the fields are cleared: listeners already set on the views stay on them, and a new
     * inject must run before the fragment reads the fields again.
     */
    public static void reset(AlbumArtFragment target) {
        target.visualizerView = null;
        target.btnRewind = null;
        target.btnPlay = null;
        target.btnFastforward = null;
        target.textStateShuffle = null;
        target.textStateRepeat = null;
        target.textStateCrossFade = null;
        target.textStateEQ = null;
        target.textState3D = null;
        target.textStateBASS = null;
        target.textStateLyric = null;
        target.textStateBookmark = null;
        target.textTime = null;
        target.textTotalTime = null;
        target.scrollLyrics = null;
        target.textLyrics = null;
        target.textContents = null;
    }
}
