/*
 * Shows the play order as list rows, where each item is a RecyclerItem wrapping a Track. getView
 * inflates a row or reuses a recycled one with its tagged ViewHolder, then fills the subtitle,
 * duration, rating, cache-status icon, play-state styling and album art. The checked flag lives on
 * each RecyclerItem, and every change to it calls notifyDataSetChanged so rows are rebound. The
 * row in play state 2 hands its visualizer view to the owning fragment. The last requested
 * album-art URL is kept as the ImageView's tag, so a rebind with the same URL does not start
 * another load.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.path.android.jobqueue.JobStatus;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class PlayOrderAdapter extends ArrayAdapter {
	private static final String TAG = PlayOrderAdapter.class
			.getSimpleName();
	
	private Context context;
	private LayoutInflater inflater;
	private DisplayImageOptions displayOptions;
	private PlayOrderFragment fragment;
	/**
	 * These row colors are resolved once in the constructor rather than on each bind.
	 */
	private int colorSafe;
	private int colorWhite;
	private int colorBlueGray;
	private MediaDownloader downloader;

	/**
	 * Returns the RecyclerItem, or null for an out-of-range position instead of letting the
	 * superclass fail.
	 */
	@Override
	public Object getItem(int position) {
		return getRecyclerItem(position);
	}

	/**
	 * The fragment must already be attached, because its activity supplies the inflater context
	 * and its application context is cast to MyApplication to get the shared downloader.
	 */
	public PlayOrderAdapter(PlayOrderFragment fragment) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.inflater = LayoutInflater.from(context);

		// Images are cached in memory and on disk and decoded as RGB_565 to halve pixel memory,
		// and the unknown-album placeholder is shown when the URI is empty.
		displayOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .showImageForEmptyUri(R.drawable.albumart_mp_unknown)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		colorSafe = fragment.getResources().getColor(R.color.safecolor);
		colorWhite = fragment.getResources().getColor(R.color.siro);
		colorBlueGray = fragment.getResources().getColor(R.color.haiao);
		this.downloader = ((MyApplication)fragment.getActivity().getApplicationContext()).getMediaDownloader();
	}

	/**
	 * Out-of-range positions are ignored, and the log shows the checked state from before the
	 * change.
	 */
	public void setItemChecked(int position, boolean value) {
		if(position >= 0 && position < getCount()) {
			RecyclerItem i = getRecyclerItem(position);
			LogUtil.d(TAG, "item:" + i.isChecked());
			i.setChecked(value);
			notifyDataSetChanged();
		}
	}

	public void uncheckItem(int position) {
		if(position >= 0 && position < getCount()) {
			RecyclerItem item = getRecyclerItem(position);
			item.setChecked(false);
			notifyDataSetChanged();
		}
	}

	/**
	 * All flags are cleared first, then the list is refreshed once rather than once per item.
	 */
	public void uncheckAll() {
		for(int i = 0 ; i < getCount() ; i++) {
			RecyclerItem item = getRecyclerItem(i);
			item.setChecked(false);
		}
		notifyDataSetChanged();
	}

	
	/**
	 * Returns null when the list is empty or the position is out of range, so getView and
	 * getItemId, which use the result directly, need a valid position.
	 */
	public RecyclerItem getRecyclerItem(int position) {
		if(getCount() > 0 && position >= 0 && position < getCount()) {
			return (RecyclerItem) super.getItem(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * The id is the item's hashCode widened to long, reported as stable below.
	 */
	@Override
	public long getItemId(int i) {
		return getRecyclerItem(i).hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Created once per inflated row and stored as the row view's tag, so recycled rows skip the
	 * view lookups.
	 */
	class ViewHolder {
		@InjectView(R.id.textTitle)
		TextView textTitle;		// タイトル
		@InjectView(R.id.textContents)
		TextView textContents;	// コンテンツ
		@InjectView(R.id.textDuration)
		TextView textDuration;	// 時間
		@InjectView(R.id.imageCacheState)
		ImageView imageCacheState;	// キャッシュ状況
		@InjectView(R.id.viewBarVisualization)
		BarVisualizationView mBarVisualizerView;// インジケータ
		@InjectView(R.id.imageAlbumArt)
		ImageView mAlbumArtImage;   // アルバムアート
		@InjectView(R.id.imageLoading)
		View mImageLoading;  // ローディング中
		@InjectView(R.id.ratingBar)
		RatingBar ratingBar;	// Rating

		ViewHolder(View view) {
			ButterKnife.inject( this, view);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playorder_list_item,
					parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecyclerItem item = getRecyclerItem(position);

		Track track = (Track) item.getData();

		// The subtitle joins artist, album and URI scheme with " - ", skipping null or empty
		// parts, e.g. artist "A", no album, scheme "http" gives "A - http".
		StringBuilder sb = new StringBuilder();
		if (track.getArtist() != null && track.getArtist().length() > 0) {
			if (sb.length() > 0) {
				sb.append(" - ");
			}
			sb.append(track.getArtist());
		}
		if (track.getAlbum() != null && track.getAlbum().length() > 0) {
			if (sb.length() > 0) {
				sb.append(" - ");
			}
			sb.append(track.getAlbum());
		}
		
		String scheme = MiscUtils.parseScheme(track.getUri());
		
		if(scheme != null && scheme.length() > 0) {
			if (sb.length() > 0) {
				sb.append(" - ");
			}
			sb.append(scheme);
		}

		holder.textTitle.setText(track.getTitle());
		holder.textContents.setText(sb.toString());
		holder.textDuration.setText(MiscUtils.formatTime(track.getDuration()));
		holder.ratingBar.setRating(track.getRating());
		
		// The cloud icon appears only while there is no cached file for the track's URI.
		File cachefile = Environments.getCacheFile(context, track.getUri());
		
		if(cachefile == null || !cachefile.exists()) {
			holder.imageCacheState.setVisibility(View.VISIBLE);
			JobStatus state = downloader.getJobStatus(track.getUri());
			
			// A running download or play state 2 or 3 shows the loading icon, an UNKNOWN job
			// status shows the plain cloud, and any other status shows the filled cloud.
			if(state == JobStatus.RUNNING || track.getPlayState() == 2 || track.getPlayState() == 3) {
				holder.imageCacheState.setImageResource(R.drawable.ic_status_cloud_loading_data);
			}else if(state == JobStatus.UNKNOWN) {
				holder.imageCacheState.setImageResource(R.drawable.ic_status_cloud_data);
			}else {
				holder.imageCacheState.setImageResource(R.drawable.ic_status_cloud_fill_data);
			}
		}else {
			holder.imageCacheState.setVisibility(View.GONE);
		}

		// A recycled row may still show the previous track's indicator, visualizer or darkening,
		// so these are reset before styling.
		holder.mImageLoading.setVisibility(View.GONE);
		holder.mBarVisualizerView.setVisibility(View.GONE);
		holder.mAlbumArtImage.clearColorFilter();
		// Any nonzero play state gets bold title and highlight colors. State 2 also gives the
		// fragment this row's visualizer and shows it, and every other nonzero state darkens the
		// art with a translucent black filter.
		if(track.getPlayState() != 0) {
			holder.textTitle.setTypeface(null, Typeface.BOLD);
			holder.textTitle.setTextColor(colorSafe);
			holder.textContents.setTextColor(colorSafe);
			if(track.getPlayState() == 2) {
				fragment.setVisualizationView(holder.mBarVisualizerView);
				holder.mBarVisualizerView.setVisibility(View.VISIBLE);
			}else if(track.getPlayState() == 3) {
				holder.mAlbumArtImage.setColorFilter(0x77000000, PorterDuff.Mode.DARKEN);
			}else {
				holder.mAlbumArtImage.setColorFilter(0x77000000, PorterDuff.Mode.DARKEN);
			}
		}else {
			holder.textTitle.setTypeface(null, Typeface.NORMAL);
			holder.textTitle.setTextColor(colorWhite);
			holder.textContents.setTextColor(colorBlueGray);
		}

		boolean res = false;
		String url = MiscUtils.resolveUri(context, track.getUri(),
				track.getAlbumArt());
		// The tag holds the URL last requested for this ImageView, so a load starts only when the
		// URL changed, after any pending load for the recycled view is cancelled.
		if(url != null) {
			String oldurl = (String) holder.mAlbumArtImage.getTag();
			if (oldurl == null || !oldurl.equals(url)) {
				LogUtil.d(TAG, oldurl + "->" + url);
				holder.mAlbumArtImage.setTag(url);
				ImageLoader.getInstance().cancelDisplayTask(holder.mAlbumArtImage);
				ImageLoader.getInstance().displayImage(url, holder.mAlbumArtImage,
						displayOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								// On failure the placeholder is shown and the tag is cleared, so
								// the next bind retries the same URL.
								ImageView imgview = (ImageView) view;
								if (view != null) {
									imgview.setImageResource(R.drawable.albumart_mp_unknown);
									imgview.setTag(null);
								}
							}
						});
			}
			res = true;
		}

		// With no art URL, any pending load is cancelled and the tag is cleared so a later bind
		// won't match a stale URL, and the placeholder is shown.
		if (!res) {
			ImageLoader.getInstance().cancelDisplayTask(holder.mAlbumArtImage);
			holder.mAlbumArtImage.setTag(null);
			holder.mAlbumArtImage.setImageResource(R.drawable.albumart_mp_unknown);
		}

		return convertView;
	}
}
