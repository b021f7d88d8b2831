/*
 * Feeds a RecyclerView that lists cached media entries, or album and artist entries, together with
 * header, index and spacer rows. getItemViewType maps each RecyclerItem to a number,
 * onCreateViewHolder inflates a holder for that number, and onBindViewHolder dispatches on the
 * holder class and then on the item's data class to the bind methods, each of which ends in
 * loadAlbumArt. The parent fragment is shared state: its target picks the header artwork, its
 * current track marks the playing row, and it receives that row's visualization view. The header
 * buttons post selection events over EventBus.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.activity.MainActivity.SelectAction;
import jp.co.melvovo.android.localplayer.activity.MainActivity.SelectActionEvent;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RatingHeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * <pre>
 * List項目を提供するAdapter
 * </pre>
 */
public class ListRecyclerAdapter extends
    BaseRecyclerViewAdapter<RecyclerItem> implements View.OnClickListener {
  private final static String TAG = ListRecyclerAdapter.class.getSimpleName();

  /**
   * インフレータ
   */
  private LayoutInflater inflater;

  /**
   * 親となるフラグメント
   */
  CachelistFragment fragment;

  /**
   * ディスプレイオプション
   */
  private DisplayImageOptions imageOptions;

  /**
   * 設定
   */
  private Setting setting;

  /**
   * At most one of these is set, taken from the fragment's target when the adapter is built; the
   * list header loads its artwork from whichever one is non-null.
   */
  private AlbumInfo albumInfo;
  private ArtistInfo artistInfo;

  /**
   * コンストラクタ
   *
   * @param context
   */
  public ListRecyclerAdapter(CachelistFragment context, View headerView) {
    super(context.getActivity(), headerView);
    this.fragment = context;
    this.setting = new Setting(context.getActivity());

    inflater = LayoutInflater.from(context.getActivity());

    // Images are cached in memory and on disk and show the unknown-album drawable while loading.
    // They follow EXIF orientation and decode as RGB_565, which uses two bytes per pixel instead
    // of four.
    imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
        .showImageOnLoading(R.drawable.albumart_mp_unknown).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    // The target is read only here, so a later change to fragment.target does not change the
    // header artwork of this adapter.
    if(fragment.target != null){
      if(fragment.target instanceof AlbumInfo){
        albumInfo = (AlbumInfo)fragment.target;
      }
      else if(fragment.target instanceof ArtistInfo){
        artistInfo = (ArtistInfo)fragment.target;
      }
    }
  }

  /**
   * Types 0, 1, 2 and 5 get their own holders. Every other value, including 3, 4 and the -1
   * returned for a missing item, falls through to the shared item row.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {
    RecyclerView.ViewHolder holder = null;
    if(viewType == 0){
      holder = createSpaceHolder(parent);
    }
    else if(viewType == 1){
      // ヘッダ
      HeaderListViewHolder viewHolder = new HeaderListViewHolder(inflater.inflate(
          R.layout.select_cache_list_header_item, parent, false));
      // Both header buttons use this adapter as their listener, and onClick tells them apart by
      // view id.
      viewHolder.buttonAdd.setOnClickListener(this);
      viewHolder.buttonEdit.setOnClickListener(this);
      holder = viewHolder;
    }
    else if(viewType == 2){
      // インデックス
      holder = new IndexViewHolder(inflater.inflate(R.layout.select_list_index_row,
          parent, false));
    }
    else if(viewType == 5){
      // レーティングヘッダ
      RatingViewHolder viewHolder = new RatingViewHolder(inflater.inflate(R.layout.select_rating_header,
              parent, false));
      // タッチで評価を変更させない
      viewHolder.ratingBar1.setOnTouchListener(new View.OnTouchListener() {

        // Returning true consumes every touch, so the header rating bar only shows the value set
        // in onBindViewHolder.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
      holder = viewHolder;
    }
    else {
      // アイテム
      holder = new ItemViewHolder(inflater.inflate(R.layout.select_cachemedia_item,
          parent, false));
    }

    return holder;
  }

  /**
   * The base class binds first. Item rows then dispatch on their data class, and any data that is
   * neither AlbumInfo nor ArtistInfo is read as a Cache.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    RecyclerItem item = getItem(position);
    if (holder instanceof ItemViewHolder) {
      if(item.getData() instanceof AlbumInfo){
        bindAlbumItem((ItemViewHolder) holder, item);
      }
      else if(item.getData() instanceof ArtistInfo){
        bindArtistItem((ItemViewHolder) holder, item);
      }
      else {
        bindCacheItem((ItemViewHolder) holder, item);
      }
    }
    else if (holder instanceof IndexViewHolder) {
      bindIndexItem((IndexViewHolder) holder, item);
    }
    else if (holder instanceof RatingViewHolder) {
      RatingViewHolder vholder = (RatingViewHolder) holder;
      // A header row whose data is not a HeaderInfo gets type 5 in getItemViewType, so its data is
      // read here as a RatingHeaderInfo.
      RatingHeaderInfo ratingHeaderInfo = (RatingHeaderInfo) item.getData();
      vholder.ratingBar1.setRating(ratingHeaderInfo.getRating());
    }
    else if (holder instanceof HeaderListViewHolder) {
      HeaderListViewHolder vholder = (HeaderListViewHolder) holder;
      // The list header shows the art of the fragment's album or artist target. With neither set,
      // the icon is left as it was.
      if(albumInfo != null){
        loadAlbumArt(vholder.imageIcon, null, albumInfo.artPath);
      }
      else if(artistInfo != null){
        loadAlbumArt(vholder.imageIcon, null, artistInfo.artPath);
      }
    }
  }

  /**
   * Position 0 is the space row whenever a header view was given to the constructor, whatever item
   * sits there. For example, a Header item whose data is a RatingHeaderInfo gives 5, and one
   * holding a HeaderInfo gives 1.
   */
  @Override
  public int getItemViewType(int position) {
    if(getHeaderView() != null && position == 0){
      return 0;
    }

    RecyclerItem item = getItem(position);
    if (item != null) {
      switch (item.getType()) {
      case Space:
        return 0;
      case Header:
        return (item.getData() instanceof HeaderInfo)? 1 : 5;
      case Index:
        return 2;
      case FileItem:
        return 3;
      case MediaItem:
        return 4;
      }
    }
    // Reached for a null item or a type the switch does not list; onCreateViewHolder turns -1 into
    // an item row.
    return -1;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.buttonAdd) {
      ArrayList<RecyclerItem> list = new ArrayList<RecyclerItem>();
      // Only rows holding a Cache are collected, so album, artist, header and index rows never
      // reach the REGIST event. The event carries the RecyclerItem wrappers, not the Cache
      // objects.
      for (RecyclerItem item : getItems()) {
        if (item.getData() instanceof Cache) {
          list.add(item);
        }
      }
      SelectActionEvent event = new SelectActionEvent(SelectAction.REGIST,list);
      EventBus.getDefault().post(event);
    }
    else if (v.getId() == R.id.buttonEdit) {
      // The same filtering as for the add button, posted with the EDIT action instead.
      ArrayList<RecyclerItem> list = new ArrayList<RecyclerItem>();
      for (RecyclerItem item : getItems()) {
        if (item.getData() instanceof Cache) {
          list.add(item);
        }
      }
      SelectActionEvent event = new SelectActionEvent(SelectAction.EDIT,list);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * The subtitle is the label_songs plural formatted with trackCount when the setting asks for a
   * song count, and the album's artist otherwise. The tag stays null, and the sub layout with
   * duration, rating and cache state is hidden for album rows.
   */
  private void bindAlbumItem(ItemViewHolder viewHolder, RecyclerItem item)
  {
    AlbumInfo albumInfo = (AlbumInfo)item.getData();
    String title = albumInfo.getTitle();
    viewHolder.textTitle.setText(title);
    if (setting.isShowSongCount()) {
      Resources r = getContext().getResources();
      String quantity = r.getQuantityString(R.plurals.label_songs, albumInfo.trackCount, albumInfo.trackCount);
      viewHolder.textContents.setText(quantity);
    } else {
      viewHolder.textContents.setText(albumInfo.artist);
    }

    // Tag,Uri
    String tag = null;
    String uri = albumInfo.artPath;

    // Recycled holders keep the styling of their previous row, so bold text, the loading
    // indicator, the visualization view, the color filter and the sub layout are reset before the
    // playing check applies them again.
    viewHolder.textTitle.setTypeface(null, Typeface.NORMAL);
    viewHolder.mImageLoading.setVisibility(View.GONE);
    viewHolder.mBarVisualizerView.setVisibility(View.GONE);
    viewHolder.mImageView.clearColorFilter();
    viewHolder.mTextSubLayout.setVisibility(View.GONE);

    boolean play = matchesTrack(fragment.getTrack(), item.getData());
    if (play) {
      viewHolder.textTitle.setTypeface(null, Typeface.BOLD);
      // The playing row hands its visualization view to the fragment and makes it visible; rows
      // that do not match leave it hidden.
      fragment.setVisualizationView(viewHolder.mBarVisualizerView);
      viewHolder.mBarVisualizerView.setVisibility(View.VISIBLE);
    }

    loadAlbumArt(viewHolder.mImageView, tag, uri);
  }

  /**
   * The view's tag holds the resolved URI it shows or is loading, so binding the same URI again
   * returns early without restarting the load. Otherwise the tag is updated and any pending load
   * on this view is cancelled, so an older request cannot overwrite the image, and then the new
   * load starts.
   */
  private void loadAlbumArt(ImageView imageView, String tag, String uri)
  {
    String resolve = MiscUtils.resolveUri(getContext(), tag, uri);
    if(resolve != null){
      String currnetTag = (String)imageView.getTag();
      if(currnetTag != null && currnetTag.equals(resolve)){
        return;
      }
      imageView.setTag(resolve);
      ImageLoader.getInstance().cancelDisplayTask(imageView);
      ImageLoader.getInstance().displayImage(resolve, imageView, imageOptions,
          new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {

              // On failure the placeholder is shown and the tag is cleared, so the next bind with
              // the same URI tries again instead of being skipped.
              ImageView imageView = (ImageView) view;
              if (imageView != null) {
                imageView.setImageResource(R.drawable.albumart_mp_unknown);
                imageView.setTag(null);
              }
            }
          });
    }
    else {
      // When no URI resolves, the placeholder replaces any image left from a recycled row, and the
      // cleared tag lets a later URI load.
      imageView.setTag(null);
      imageView.setImageResource(R.drawable.albumart_mp_unknown);
    }
  }

  /**
   * The subtitle joins the label_albums and label_songs plurals with a single space. As for album
   * rows, the tag is null and the sub layout stays hidden.
   */
  private void bindArtistItem(ItemViewHolder viewHolder, RecyclerItem item)
  {
    ArtistInfo artistInfo = (ArtistInfo)item.getData();

    Resources r = getContext().getResources();
    String albums = r.getQuantityString(R.plurals.label_albums, artistInfo.albumCount, artistInfo.albumCount);
    String songs = r.getQuantityString(R.plurals.label_songs, artistInfo.trackCount, artistInfo.trackCount);

    viewHolder.textTitle.setText(artistInfo.getTitle());
    viewHolder.textContents.setText(albums+" "+songs);

    // Tag,Uri
    String tag = null;
    String uri = artistInfo.artPath;

    viewHolder.textTitle.setTypeface(null, Typeface.NORMAL);
    viewHolder.mImageLoading.setVisibility(View.GONE);
    viewHolder.mBarVisualizerView.setVisibility(View.GONE);
    viewHolder.mImageView.clearColorFilter();
    viewHolder.mTextSubLayout.setVisibility(View.GONE);

    boolean play = matchesTrack(fragment.getTrack(), item.getData());
    if (play) {
      viewHolder.textTitle.setTypeface(null, Typeface.BOLD);
      fragment.setVisualizationView(viewHolder.mBarVisualizerView);
      viewHolder.mBarVisualizerView.setVisibility(View.VISIBLE);
    }

    loadAlbumArt(viewHolder.mImageView, tag, uri);
  }

  /**
   * Cacheを一行分のデータとして設定します。
   */
  private void bindCacheItem(ItemViewHolder viewHolder, RecyclerItem item) {
    Cache viewCache = (Cache)item.getData();
    // meta joins the non-empty artist, album and URI scheme with " - ". For example, artist "A", a
    // null album and a scheme of "file" give "A - file", and with all three empty the text is
    // empty.
    StringBuilder meta = new StringBuilder();
    if (viewCache.getArtist() != null && viewCache.getArtist().length() > 0) {
      if (meta.length() > 0) {
        meta.append(" - ");
      }
      meta.append(viewCache.getArtist());
    }
    if (viewCache.getAlbum() != null && viewCache.getAlbum().length() > 0) {
      if (meta.length() > 0) {
        meta.append(" - ");
      }
      meta.append(viewCache.getAlbum());
    }
    String scheme = MiscUtils.parseScheme(viewCache.getUri());
    if (scheme != null && scheme.length() > 0) {
      if (meta.length() > 0) {
        meta.append(" - ");
      }
      meta.append(scheme);
    }

    // The long duration is narrowed to int before formatTime, so a value beyond Integer.MAX_VALUE
    // would wrap.
    int durationMSec = (int) viewCache.getDuration();

    // タイトル
    viewHolder.textTitle.setText(viewCache.getTitle());
    // メタ
    viewHolder.textContents.setText(meta.toString());
    // 再生時間
    viewHolder.textDuration.setText(MiscUtils.formatTime(durationMSec));
    // Rating
    viewHolder.ratingBar.setRating(viewCache.getRating());
    // キャッシュ
    File cacheFile = Environments.getCacheFile(getContext(), viewCache.getUri());
    // The cache-state icon is shown only when getCacheFile returns null or a file that does not
    // exist.
    if (cacheFile != null && cacheFile.exists()) {
      viewHolder.imageCacheState.setVisibility(View.GONE);
    } else {
      viewHolder.imageCacheState.setVisibility(View.VISIBLE);
    }

    // Tag,Uri
    String tag = viewCache.getUri();
    String uri = viewCache.getAlbumArt();

    viewHolder.textTitle.setTypeface(null, Typeface.NORMAL);
    viewHolder.mImageLoading.setVisibility(View.GONE);
    viewHolder.mBarVisualizerView.setVisibility(View.GONE);
    viewHolder.mImageView.clearColorFilter();
    viewHolder.mTextSubLayout.setVisibility(View.VISIBLE);

    boolean play = matchesTrack(fragment.getTrack(), item.getData());
    if (play) {
      viewHolder.textTitle.setTypeface(null, Typeface.BOLD);
      fragment.setVisualizationView(viewHolder.mBarVisualizerView);
      viewHolder.mBarVisualizerView.setVisibility(View.VISIBLE);
    }

    loadAlbumArt(viewHolder.mImageView, tag, uri);
  }

  // 再生中のトラックと一致するか判定する
  private boolean matchesTrack(Track track, Object data) {
    boolean match = false;
    if (track != null) {
      if (data instanceof AlbumInfo) {
        match = ((AlbumInfo) data).album.equals(track.getAlbum());
      } else if (data instanceof ArtistInfo) {
        match = ((ArtistInfo) data).artist.equals(track.getArtist());
      } else if (data instanceof Cache) {
        Cache cache = (Cache) data;
        match = track.getUri().equals(cache.getUri());
      }
    }
    return match;
  }

  /**
   * ButterKnife.inject fills these fields by id through the matching injector, which requires each
   * id to be present in the inflated layout.
   */
  static class HeaderListViewHolder extends RecyclerView.ViewHolder {
    @InjectView(R.id.buttonAdd)
    Button buttonAdd;
    @InjectView(R.id.buttonEdit)
    Button buttonEdit;
    @InjectView(R.id.imageIcon)
    ImageView imageIcon;

    public HeaderListViewHolder(View view) {
      super(view);
      ButterKnife.inject(this, view);
    }

  }

  /**
   * Holds the display-only rating bar of a rating header row, injected by id in the constructor.
   */
  static class RatingViewHolder extends RecyclerView.ViewHolder {
      @InjectView(R.id.ratingBar1)
      RatingBar ratingBar1;

    public RatingViewHolder(View view) {
      super(view);
      ButterKnife.inject(this, view);
    }

  }

  /**
   * One holder class serves cache, album and artist rows, and each bind method sets which of its
   * parts are visible.
   */
  static class ItemViewHolder extends RecyclerView.ViewHolder {
    @InjectView(R.id.textTitle)
    TextView textTitle;
    @InjectView(R.id.textContents)
    TextView textContents;
    @InjectView(R.id.textDuration)
    TextView textDuration;
    @InjectView(R.id.imageCacheState)
    ImageView imageCacheState;
    @InjectView(R.id.viewBarVisualization)
    BarVisualizationView mBarVisualizerView;
    @InjectView(R.id.imageView)
    ImageView mImageView;
    @InjectView(R.id.imageLoading)
    View mImageLoading;
    @InjectView(R.id.textSubLayout)
    View mTextSubLayout;
    @InjectView(R.id.ratingBar)
    RatingBar ratingBar;

    public ItemViewHolder(final View view) {
      super(view);
      ButterKnife.inject(this, view);
    }
  }
}
