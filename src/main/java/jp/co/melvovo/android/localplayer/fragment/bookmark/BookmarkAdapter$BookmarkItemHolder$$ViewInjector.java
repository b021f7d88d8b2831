/*
 * Binds the three view fields of a bookmark row holder. inject looks up each view by id in source,
 * fails if one is missing, and casts it into the holder. reset sets the same fields back to null
 * so the holder keeps no view references.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class BookmarkAdapter$BookmarkItemHolder$$ViewInjector {
    public static void inject(Finder finder, final BookmarkAdapter.BookmarkItemHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.imageIcon = (ImageView)view;
        view = finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.textName = (TextView)view;
        view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.textContents = (TextView)view;
    }

    public static void reset(BookmarkAdapter.BookmarkItemHolder target) {
        target.imageIcon = null;
        target.textName = null;
        target.textContents = null;
    }
}
