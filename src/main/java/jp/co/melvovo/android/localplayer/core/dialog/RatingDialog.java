/*
 * Shows a title-less dialog with one rating bar that applies a single rating to a list of tracks,
 * albums or artists, both local and Ampache ones. onCreate fills the bar with the rounded-up
 * average of their stored ratings and only then registers the dialog as the bar's listener. Each
 * change writes the new value through the rating content provider and posts an UpdateRatingEvent
 * on the default EventBus. After a change, a touch that reaches the dialog closes it unless the
 * rating bar has focus.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RatingBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdateRatingEvent;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class RatingDialog extends Dialog implements
        RatingBar.OnRatingBarChangeListener {
	private static final String TAG = RatingDialog.class.getSimpleName();
	
    private RatingBar ratingBar;
    /**
     * Set by the first rating change; until then touches never dismiss the dialog.
     */
    private boolean ratingChanged = false;

    /**
     * Rows to rate. Only rows whose data is an ITrack, AlbumInfo, AmpacheAlbum, ArtistInfo or
     * AmpacheArtist are read or written; rows holding any other data are skipped.
     */
    private List<RecyclerItem> items;
    
	public RatingDialog(Context context, List<RecyclerItem> items) {
		super(context);
		
		this.items = items;
		// requestWindowFeature must come before the content view is set, and that happens later in
		// onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.debug(TAG, "RatingDialog.onTouchEvent");
        // Dialog.onTouchEvent only receives touches that no view inside the window consumed, such
        // as taps outside it.
        if (ratingChanged) {
            // レーティング操作時の挙動
            if (getWindow().getCurrentFocus() != null && getWindow().getCurrentFocus().getId() == this.ratingBar.getId()) {
                // レーティングのバーにあたる場合 イベントを伝播させる
                
            } else {
                // それ以外の場合閉じる
                dismiss();
            }
		}
		// The default handling still runs, also after a dismiss.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.rating_dialog);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		// The average is applied before the listener is registered, so setting the starting value
		// does not call onRatingChanged and write it back.
		computeAverageRating();
		ratingBar.setOnRatingBarChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		LogUtil.debug(TAG, "Dialog dispatchTouchEvent");
		return super.dispatchTouchEvent(ev);
	}
	
    /**
     * Needs ratingBar to be found already, because the finally block writes to it.
     */
    private void computeAverageRating() {
        float rating = 0;
        int cnt = 0;
        // The finally block sets the bar even if a lookup throws, using whatever was summed so
        // far. Ratings 3 and 4 give ceil(7 / 2) = 4. When no row is of a rated kind, the bar shows
        // 0.
        try {
        	for (RecyclerItem item: items) {
	        	if (item.getData() instanceof ITrack) {
		            ITrack track = (ITrack) item.getData();
		            rating += CacheIndexHelper.getTrackRating(
		            		this.getContext(), track.getUri());
	                cnt++;
		        } else if (item.getData() instanceof AlbumInfo) {
		            AlbumInfo album = (AlbumInfo) item.getData();
		            rating += CacheIndexHelper.getAlbumRating(
		            		this.getContext(), album.album, album.artist);
	                cnt++;
		        } else if (item.getData() instanceof AmpacheAlbum) {
		            AmpacheAlbum album = (AmpacheAlbum) item.getData();
		            // Ampache albums go through the same getAlbumRating lookup as local ones,
		            // keyed by name and artist.
		            rating += CacheIndexHelper.getAlbumRating(
		            		this.getContext(), album.name, album.artist);
	                cnt++;
		        } else if (item.getData() instanceof ArtistInfo) {
		            ArtistInfo artist = (ArtistInfo) item.getData();
		            rating += CacheIndexHelper.getArtistRating(
		            		this.getContext(), artist.artist);
	                cnt++;
		        } else if (item.getData() instanceof AmpacheArtist) {
		            AmpacheArtist artist = (AmpacheArtist) item.getData();
		            // Ampache artists go through the same getArtistRating lookup as local ones,
		            // keyed by their name.
		            rating += CacheIndexHelper.getArtistRating(
		            		this.getContext(), artist.name);
	                cnt++;
		        } 
        	}
            return;
        } finally {
            if (cnt > 0) {
                rating = (float) Math.ceil(rating / cnt);
                ratingBar.setRating(rating);
            } else {
                ratingBar.setRating(0);
            }
        }
    }

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.widget.RatingBar.OnRatingBarChangeListener#onRatingChanged(android.widget.RatingBar, float, boolean)
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		LogUtil.debug(TAG, "rating=" + rating);
        // Every change is handled whatever fromUser says. It sets the flag that lets onTouchEvent
        // dismiss the dialog, then updates each recognised row's rating by track uri, by album
        // plus artist, or by artist name.
        this.ratingChanged = true;
		// Collects only the rows that were updated, so the posted event lists exactly those.
		List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        for (RecyclerItem item: this.items) {
        	if (item.getData() instanceof ITrack) {
	            ITrack track = (ITrack) item.getData();
	            // レーティング更新
	            ContentValues values = new ContentValues();
	            values.put("f_rating", rating);
	            getContext().getContentResolver().update(PlayOrderContentProvider.RATING_URI, values,
	                    "f_rating_uri = ?", new String[] {track.getUri()});
	            items.add(item);
        	} else if (item.getData() instanceof AlbumInfo) {
	            AlbumInfo album = (AlbumInfo) item.getData();
	            // レーティング更新
	            ContentValues values = new ContentValues();
	            values.put("f_rating", rating);
	            getContext().getContentResolver().update(PlayOrderContentProvider.ALBUM_RATING_URI, values,
	                    "f_rating_album = ? AND f_rating_artist = ?", new String[] {album.album, album.artist});  
	            items.add(item);
        	} else if (item.getData() instanceof AmpacheAlbum) {
	            AmpacheAlbum album = (AmpacheAlbum) item.getData();
	            // レーティング更新
	            ContentValues values = new ContentValues();
	            values.put("f_rating", rating);
	            getContext().getContentResolver().update(PlayOrderContentProvider.ALBUM_RATING_URI, values,
	                    "f_rating_album = ? AND f_rating_artist = ?", new String[] {album.name, album.artist});  
	            items.add(item);
        	} else if (item.getData() instanceof ArtistInfo) {
	            ArtistInfo artist = (ArtistInfo) item.getData();
	            // レーティング更新
	            ContentValues values = new ContentValues();
	            values.put("f_rating", rating);
	            getContext().getContentResolver().update(PlayOrderContentProvider.ARTIST_RATING_URI, values,
	                    "f_rating_artist = ?", new String[] {artist.artist});  
	            items.add(item);
        	} else if (item.getData() instanceof AmpacheArtist) {
	            AmpacheArtist artist = (AmpacheArtist) item.getData();
	            // レーティング更新
	            ContentValues values = new ContentValues();
	            values.put("f_rating", rating);
	            getContext().getContentResolver().update(PlayOrderContentProvider.ARTIST_RATING_URI, values,
	                    "f_rating_artist = ?", new String[] {artist.name});  
	            items.add(item);
        	} 
        }
        
        // Subscribers receive the updated rows together with the rating as it now stands on the
        // bar.
        EventBus.getDefault().post(new UpdateRatingEvent(items, rating));
	}

}
