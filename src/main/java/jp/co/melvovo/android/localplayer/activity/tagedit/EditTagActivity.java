/*
 * Edits the title, artist, album, lyrics and album art of one or more media items whose URIs
 * arrive in the launching intent. onCreate reads the URIs, puts an editor header above a list and
 * starts a TrackListLoader; when its items are delivered they become a MyAdapter and the first one
 * is shown in the header. targetUri names the item the header shows: picking another row first
 * copies the header's text into the old item through saveEdits and then binds the new one. Bulk
 * buttons copy artist, album or art to every item. Submitting writes all items through
 * UpdateTagTask and returns the URIs with RESULT_OK. A user-chosen art source travels as the tag
 * of albumArtView.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.dialog.ImageFileSelectDialog;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class EditTagActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = EditTagActivity.class.getSimpleName();

	/**
	 * Shared with MyAdapter rows through activity.displayOptions, so header and row images use the
	 * same cache and fallback drawable.
	 */
	DisplayImageOptions displayOptions;
	/**
	 * Key for every CacheIndexHelper lookup and for saveEdits' match; it starts as the first
	 * selected URI and only onItemClick changes it.
	 */
	private String targetUri;
	/**
	 * All selected URIs, taken from the intent extra and sent back unchanged in the result; null
	 * makes onCreate finish.
	 */
	String[] targetUris;

	private ListView listView;
	private ImageView albumArtView;
	private EditText titleView;
	private EditText artistView;
	private EditText albumView;
	EditText lyricsView;

	/**
	 * Stays null until onItemsLoaded runs, which is why the button and save handlers check it.
	 */
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tagediter_main);
		// アクションバー
		ActionBar actionBar = getSupportActionBar();
		// Up navigation stays on, and android.R.id.home is handled in onOptionsItemSelected.
		// setDisplayOptions(0, DISPLAY_SHOW_HOME) clears only the show-home flag and leaves the
		// other flags as they are.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		// Data
		if (getIntent() != null) {
			String[] selects = getIntent().getStringArrayExtra(
					"key.target.uris");
			// An empty or missing array leaves targetUris null, so the activity finishes just
			// below.
			if (selects != null && selects.length > 0) {
				targetUris = selects;
				targetUri = selects[0];
			}
		}

		if (targetUris == null) {
			// onCreate returns without starting the loader; onDestroy relies on the same null
			// check.
			finish();
		} else {
			// AlbumArt ImageLoader
			displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).showImageForEmptyUri(R.drawable.albumart_mp_unknown)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			listView = (ListView) findViewById(android.R.id.list);
			View view = getLayoutInflater().inflate(
					R.layout.tageditor_selected_view, null);
			// Added as a header, the editor scrolls with the list and takes position 0, so
			// onItemClick shifts every position down by one.
			listView.addHeaderView(view);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(this);

			albumArtView = (ImageView) view.findViewById(R.id.imageAlbumArt);
			titleView = (EditText) view.findViewById(R.id.editTitle);
			artistView = (EditText) view.findViewById(R.id.editArtist);
			albumView = (EditText) view.findViewById(R.id.editAlbum);
			lyricsView = (EditText) view.findViewById(R.id.editLyrics);
			// Tapping the lyrics field and the edit button both open the same dialog. The dialog
			// writes back only into this field.
			lyricsView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showLyricsEditor();
				}
			});

            view.findViewById(R.id.buttonEditLyrics).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLyricsEditor();
                }
            });

			view.findViewById(R.id.buttonSearchLyrics).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchLyrics();
                }
            });

			view.findViewById(R.id.buttonPick).setOnClickListener(this);
			view.findViewById(R.id.buttonSearch).setOnClickListener(this);
			view.findViewById(R.id.buttonSetArtist).setOnClickListener(this);
			view.findViewById(R.id.buttonSetAlbum).setOnClickListener(this);
			view.findViewById(R.id.buttonSetAlbumArt).setOnClickListener(this);

			// isSingleTarget is true for exactly one target. The buttons that copy a field to every
			// item are then hidden, since the list holds only that item.
			if (isSingleTarget()) {
				view.findViewById(R.id.buttonSetArtist).setVisibility(
						View.GONE);
				view.findViewById(R.id.buttonSetAlbum).setVisibility(
						View.GONE);
				view.findViewById(R.id.buttonSetAlbumArt).setVisibility(
						View.GONE);
			}
			// The layout id doubles as the loader id, and onDestroy must pass that same id to
			// destroyLoader.
			getSupportLoaderManager().initLoader(
					R.layout.activity_tagediter_main, null, this);
		}
	}
	@Override
	public int getLayoutId() {
		return -1;
	}

	@Override
	public void setupViews() {

	}

	@Override
	protected void onDestroy() {
		// Only the path that called initLoader destroys it.
		if (targetUris != null) {
			getSupportLoaderManager().destroyLoader(
					R.layout.activity_tagediter_main);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_tag_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// Up closes the editor without saving; only action_submit writes tags.
		if (i == android.R.id.home) {
			finish();
		} else if (i == R.id.action_submit) {
			// タグ情報を保存
			saveTags();

		} else if (i == R.id.action_encode) {
			sendEvent("tagedit", "albumart.encode", "click");
			showEncodeDialog();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			// 1000 is the request code used to start SearchAlbumArtActivity. Its returned URI goes
			// to setAlbumArt, which stores it as the header's tag so saveEdits will use it.
			if (requestCode == 1000) {
				String uri = intent.getStringExtra("key.albumart");
				setAlbumArt(uri);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonPick) {
			sendEvent("tagedit", "albumart.pick", "click");
			// ファイル選択ボタン
			ImageFileSelectDialog dialog = ImageFileSelectDialog
					.newInstance(Environment.getExternalStorageDirectory().getAbsolutePath());
			dialog.show(getSupportFragmentManager(), "dialog");
			dialog.setCallback(new ImageFileSelectDialog.Callback() {
				@Override
				public void onPositiveButtonClicked(String file) {
					setAlbumArtFile(new File(file));
				}
			});
		} else if (v.getId() == R.id.buttonSearch) {
			sendEvent("tagedit", "albumart.search", "click");
			Intent intent = new Intent(this, SearchAlbumArtActivity.class);
			// The search uses the header's current, possibly unsaved text rather than the stored
			// tags.
			intent.putExtra("key.target.title", titleView.getText()
					.toString());
			intent.putExtra("key.target.album", albumView.getText()
					.toString());
			intent.putExtra("key.target.artist", artistView
					.getText().toString());
			startActivityForResult(intent, 1000);
		} else if (v.getId() == R.id.buttonSetAlbumArt) {
			sendEvent("tagedit", "albumart.setAlbumart", "click");
			if (adapter != null) {
				// Falls back to the cached or track art when nothing was picked. With a null
				// result no item changes, but the list is still refreshed.
				String uri = getAlbumArtUri();
				if (uri != null) {
					// A value with a "file" scheme goes through the FILE scheme's crop and then
					// Uri.decode, which undoes percent escapes such as %20. Items then store the
					// same decoded form that saveEdits writes.
					if (uri.startsWith("file")) {
						uri = Uri.decode(ImageDownloader.Scheme.FILE
								.crop(uri));
					}
					for (int i = 0; i < adapter.getItems().size(); i++) {
						MediaItem item = adapter.getItems().get(i);
						// Items hold either a Cache or a Track, and anything that is not a Cache
						// is cast to Track.
						if (item.data instanceof Cache) {
							Cache param = (Cache) item.data;
							param.setAlbumArt(uri);
						} else {
							Track param = (Track) item.data;
							param.setAlbumArt(uri);
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		} else if (v.getId() == R.id.buttonSetArtist) {
			sendEvent("tagedit", "albumart.setArtist", "click");
			if (adapter != null) {
				// The text is copied even when empty, which clears the artist on every item; the
				// album button below does the same.
				String text = artistView.getText().toString();
				for (int i = 0; i < adapter.getItems().size(); i++) {
					MediaItem item = adapter.getItems().get(i);
					if (item.data instanceof Cache) {
						Cache param = (Cache) item.data;
						param.setArtist(text);
					} else {
						Track param = (Track) item.data;
						param.setArtist(text);
					}
				}
				adapter.notifyDataSetChanged();
			}
		} else if (v.getId() == R.id.buttonSetAlbum) {
			sendEvent("tagedit", "albumart.setAlbum", "click");
			if (adapter != null) {
				String text = albumView.getText().toString();
				for (int i = 0; i < adapter.getItems().size(); i++) {
					MediaItem item = adapter.getItems().get(i);
					if (item.data instanceof Cache) {
						Cache param = (Cache) item.data;
						param.setAlbum(text);
					} else {
						Track param = (Track) item.data;
						param.setAlbum(text);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only called after onCreate has confirmed that targetUris is non-null.
	 */
	private boolean isSingleTarget() {
		if (targetUris.length == 1) {
			return true;
		}
		return false;
	}

	private void showEncodeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(EditTagActivity.this);
		builder.setTitle(R.string.label_select);
		// The which index picks from the values array, so the label and value arrays must share
		// length and order.
		builder.setItems(R.array.encode_type_list, new DialogInterface.OnClickListener() {
			String[] encodeValues = getResources().getStringArray(R.array.encode_type_list_values);
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadTags(encodeValues[which]);
			}
		});
		builder.show();
	}

	/**
	 * The dialog is seeded with the field's current text. The items receive the edited lyrics only
	 * when saveEdits next runs.
	 */
	final void showLyricsEditor() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		EditLyricsDialog dialog = EditLyricsDialog.newInstance(lyricsView.getText()
				.toString());
		dialog.setListener(new EditLyricsDialog.Listener() {
			@Override
			public void onPositiveButtonClicked(String lyrics) {
				lyricsView.setText(lyrics);
			}
		});
		dialog.show(ft, "dialog");
	}

	final void searchLyrics() {
		// With artist A and title B, the phrase is filled with "A" "B" in quotes. NEW_TASK lets
		// the browser or search app open as its own task.
		String params = getString(R.string.lyrics_search_phrase, "\"" + artistView.getText().toString() + "\" \"" + titleView.getText().toString() + "\"");
		Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
		i.putExtra(SearchManager.QUERY, params);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Reloads the header from the current item's file using the encoding picked in
	 * showEncodeDialog. An ID3 read is tried first, and when it yields simplified metadata it
	 * fills the fields and returns without using encode. A failed or empty read falls through to
	 * MediaMetadataRetriever with MediaMetaInfo.read(..., encode). When the file is missing, the
	 * text already in the fields is converted instead. Nothing happens if there is no Cache entry
	 * or its path is empty.
	 */
	private void loadTags(String encode) {
		Cache target = CacheIndexHelper.getCache(this, targetUri);
		if (target != null && target.getFilePath() != null
				&& target.getFilePath().length() > 0) {
			File file = new File(target.getFilePath());
			if (file.exists()) {

				MyID3 id3 = new MyID3();
				try {
					MusicMetadataSet metadataSet = id3.read(file);
					if (metadataSet != null) {
						MusicMetadata meta = (MusicMetadata) metadataSet
								.getSimplified();
						if (meta != null) {
							titleView.setText(meta.getSongTitle());
							albumView.setText(meta.getAlbum());
							artistView.setText(meta.getArtist());

							// Lyrics come from the cache by URI first, then from
							// MediaUtils.loadLyrics on the file. A non-empty file result is saved
							// to the cache so the next lookup finds it there.
							String lyrics = CacheIndexHelper.getLyrics(
									EditTagActivity.this, targetUri);
							if (lyrics != null) {
								lyricsView.setText(lyrics);
							} else {
                                if (file.exists()) {
                                    String lrcLyrics = MediaUtils.loadLyrics(file.getPath());
                                    if (lrcLyrics == null) {
                                        lrcLyrics = "";
                                    }
                                    lyricsView.setText(lrcLyrics);
                                    if (!MiscUtils.isEmpty(lrcLyrics)) {
                                        CacheIndexHelper.saveLyrics(EditTagActivity.this, targetUri, lrcLyrics);
                                    }
                                } else {
                                    lyricsView.setText("");
                                }
                            }
							return;
						}
					}
				} catch (ID3ReadException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only reached when the ID3 path did not return: it threw, or gave null metadata.
				MediaMetadataRetriever mediaRetriver = new MediaMetadataRetriever();
				try {
					mediaRetriver.setDataSource(target.getFilePath());
					MediaMetaInfo info = new MediaMetaInfo();
					info.read(mediaRetriver, file, encode);

					titleView.setText(info.getTitle());
					albumView.setText(info.getAlbum());
					artistView.setText(info.getArtist());

					String lyrics = CacheIndexHelper.getLyrics(EditTagActivity.this,
							targetUri);
					if (lyrics != null) {
						lyricsView.setText(lyrics);
					} else {
                        if (file.exists()) {
                            String lrcLyrics = MediaUtils.loadLyrics(file.getPath());
                            if (lrcLyrics == null) {
                                lrcLyrics = "";
                            }
                            lyricsView.setText(lrcLyrics);
                            if (!MiscUtils.isEmpty(lrcLyrics)) {
                                CacheIndexHelper.saveLyrics(EditTagActivity.this, targetUri, lrcLyrics);
                            }
                        } else {
                            lyricsView.setText("");
                        }
                    }
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Sits in finally so the retriever is released after both a good read and a
					// failed setDataSource.
					try {
						mediaRetriver.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					// Lyrics are left as they are; only title, album and artist are re-encoded.
					titleView.setText(MediaUtils.convertEncoding(titleView.getText()
							.toString(), encode));
					albumView.setText(MediaUtils.convertEncoding(albumView.getText()
							.toString(), encode));
					artistView.setText(MediaUtils.convertEncoding(artistView.getText()
							.toString(), encode));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prefers the art stored as albumArtView's tag by setAlbumArt or setAlbumArtFile. Otherwise it
	 * uses the cache's non-empty art. Failing that, it takes the track's art only when the path is
	 * not an audio file type, since an audio file path cannot be stored as art. The result may be
	 * null.
	 */
	private String getAlbumArtUri() {
		String albumArt = (String) albumArtView.getTag();
		if (albumArt == null) {
			// アルバムアートを自動セット
			Cache cache = CacheIndexHelper.getCache(this, targetUri);
			if (cache != null && !MiscUtils.isEmpty(cache.getAlbumArt())) {
				albumArt = cache.getAlbumArt();
			} else {
				Track track = PlayOrderHelper.getTrack(this, targetUri);
				if (track != null && track.getAlbumArt() != null) {
					MediaFile.MediaFileType type = MediaFile.getFileType(track.getAlbumArt());
					if (type != null && !MediaFile.isAudioFileType(type.fileType)) {
						albumArt = track.getAlbumArt();
					}
				}
			}
		}
		return albumArt;
	}

	private void bindItem(Object item) {
		String album = getString(R.string.label_unknown);
		String title, artist, albumArt, lyrics;

		if (item instanceof Cache) {
			Cache cache = (Cache) item;
			File orgAlbumFile = Environments.getMediaFile(this, cache.getUri());

			// A Cache title falls back to the unknown label, but a Track title is used as is, even
			// when null.
			title = cache.getTitle() != null ? cache.getTitle() : album;
			artist = cache.getArtist() != null && !cache.getArtist().equals(album) ? cache.getArtist() : album;
			album = cache.getAlbum() != null && !cache.getAlbum().equals(album) ? cache.getAlbum() : album;
			// The item's own art comes first, then the media file path from Environments, then
			// null.
			albumArt = cache.getAlbumArt() != null ? cache.getAlbumArt() : orgAlbumFile != null ? orgAlbumFile.getAbsolutePath() : null;
			lyrics = cache.getLyrics();
		} else {
			Track track = (Track) item;
			File orgAlbumFile = Environments.getMediaFile(this, track.getUri());

			title = track.getTitle();
			artist = track.getArtist() != null ? track.getArtist() : album;
			album = track.getAlbum() != null ? track.getAlbum() : album;
			albumArt = track.getAlbumArt() != null ? track.getAlbumArt() : orgAlbumFile != null ? orgAlbumFile.getAbsolutePath() : null;
			lyrics = track.getLyrics();
		}
		titleView.setText(title);
		albumView.setText(album);
		artistView.setText(artist);
        if(lyrics == null) {
            // Looked up by targetUri rather than the item's URI. onItemClick therefore sets
            // targetUri before calling bindItem.
            String lrcLyrics = CacheIndexHelper.getLyrics(this, targetUri);
            if(!MiscUtils.isEmpty(lrcLyrics)) {
                lyricsView.setText(lrcLyrics);
            } else {
                File file = Environments.getMediaFile(this, targetUri);
                if (file != null && file.exists()) {
                    String fileLyrics = MediaUtils.loadLyrics(file.getPath());
                    if (fileLyrics == null) {
                        fileLyrics = "";
                    }
                    lyricsView.setText(fileLyrics);
                    if (!MiscUtils.isEmpty(fileLyrics)) {
                        CacheIndexHelper.saveLyrics(EditTagActivity.this, targetUri, fileLyrics);
                    }
                } else {
                    lyricsView.setText("");
                }
            }
        } else {
            lyricsView.setText(lyrics);
        }

		// Clearing the tag makes getAlbumArtUri fall back to the stored art. saveEdits then writes
		// no art unless a new one is picked.
		albumArtView.setTag(null);
		final String imageUri = MiscUtils.resolveUri(this, targetUri, albumArt);
		// Cancelling first stops a slower load for the previous item from replacing this image.
		ImageLoader.getInstance().cancelDisplayTask(albumArtView);
		ImageLoader.getInstance().displayImage(imageUri, albumArtView, displayOptions,
				new SimpleImageLoadingListener() {

					public void onLoadingStarted(String textUri, View imageView) {
					}

					public void onLoadingFailed(String textUri, View imageView,
							FailReason failreason) {
						if (imageView != null) {
							ImageView iconImage = (ImageView) imageView;
							iconImage.setImageResource(R.drawable.albumart_mp_unknown);
						}
					}

					public void onLoadingComplete(String textUri, View imageView, Bitmap bitmap) {
					}
				});
	}

	private void setAlbumArt(String albumArt) {
		ImageLoader.getInstance().cancelDisplayTask(albumArtView);
		// The tag keeps the raw URI; saveEdits strips and decodes file-scheme values before
		// storing them.
		albumArtView.setTag(albumArt);
		ImageLoader.getInstance().displayImage(albumArt, albumArtView, displayOptions,
				new SimpleImageLoadingListener() {
					public void onLoadingStarted(String textUri, View imageView) {
					}

					public void onLoadingFailed(String textUri, View imageView,
							FailReason failreason) {
						if (imageView != null) {
							ImageView iconImage = (ImageView) imageView;
							iconImage.setImageResource(R.drawable.albumart_mp_unknown);
						}
					}

					public void onLoadingComplete(String textUri, View imageView, Bitmap bitmap) {
					}
				});
	}

	private void saveEdits() {
		if (adapter != null) {
			// 現在選択中のデータを保持
			for (int i = 0; i < adapter.getItems().size(); i++) {
				MediaItem item = adapter.getItems().get(i);
				String uri = "";
				if (item.data instanceof Cache) {
					Cache param = (Cache) item.data;
					uri = param.getUri();
					if (targetUri.equals(uri)) {
						param.setTitle(titleView.getText().toString());
						param.setAlbum(albumView.getText().toString());
						param.setArtist(artistView.getText().toString());
                        param.setLyrics(lyricsView.getText().toString());
						String albumArt = (String) albumArtView.getTag();
						if (albumArt != null && albumArt.startsWith("file")) {
							albumArt = Uri
									.decode(ImageDownloader.Scheme.FILE
											.crop(albumArt));
						}
						if (albumArt != null) {
							param.setAlbumArt(albumArt);
						}
						adapter.notifyDataSetChanged();
						break;
					}
				} else {
					Track param = (Track) item.data;
					uri = param.getUri();
					if (targetUri.equals(uri)) {
						param.setTitle(titleView.getText().toString());
						param.setAlbum(albumView.getText().toString());
						param.setArtist(artistView.getText().toString());
                        param.setLyrics(lyricsView.getText().toString());
						String albumArt = (String) albumArtView.getTag();
						if (albumArt != null && albumArt.startsWith("file")) {
							albumArt = Uri
									.decode(ImageDownloader.Scheme.FILE
											.crop(albumArt));
						}
						if (albumArt != null) {
							param.setAlbumArt(albumArt);
						}
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	private void saveTags() {
		// The adapter is null until the loader delivers, so a submit before then does nothing.
		if (adapter == null) {
			return;
		}
		saveEdits();
		// 保存処理
		UpdateTagTask task = new UpdateTagTask(this) {
			@Override
			protected void onPostExecute(Object result) {
				String errMsg = (String) result;
				onUpdateFinished(errMsg);
			}

			@Override
			protected void onUpdateFinished(String errMsg) {
				super.onUpdateFinished(errMsg);
				// On a failure the error is shown and the editor stays open, without a result.
				if (errMsg != null) {
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("key.target.uris",
						targetUris);
				setResult(Activity.RESULT_OK, intent);
				// 正常に終了した旨を出す
				Toast.makeText(EditTagActivity.this,
						getString(R.string.msg_update_successful),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		};
		// Every item is submitted, including ones never shown in the header; those keep their
		// loaded values and any bulk-button changes.
		task.execute(adapter.items.toArray(new MediaItem[0]));
	}

	private void setAlbumArtFile(File file) {
		String albumArt = file.getAbsolutePath();
		albumArtView.setTag(albumArt);
		ImageLoader.getInstance().cancelDisplayTask(albumArtView);
		ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), albumArtView,
				displayOptions, new SimpleImageLoadingListener() {
					public void onLoadingStarted(String textUri, View imageView) {
					}

					public void onLoadingFailed(String textUri, View imageView,
							FailReason failreason) {
						if (imageView != null) {
							ImageView iconImage = (ImageView) imageView;
							iconImage.setImageResource(R.drawable.albumart_mp_unknown);
						}
					}

					public void onLoadingComplete(String textUri, View imageView, Bitmap bitmap) {
					}
				});
	}

	@Override
	public Loader<List<MediaItem>> onCreateLoader(int id, Bundle args) {
		TrackListLoader loader = new TrackListLoader(this, targetUris);
		// forceLoad is called here so loading begins as soon as the loader is created.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onItemsLoaded(loader, (List<MediaItem>)data);
	}

	public void onItemsLoaded(Loader<List<MediaItem>> loader, List<MediaItem> list) {
		// Each delivery builds a new adapter. The first item is bound to the header, and with an
		// empty list the header stays blank.
		adapter = new MyAdapter(this, EditTagActivity.this, list);
		listView.setAdapter(adapter);
		if (list.size() > 0) {
			MediaItem item = list.get(0);
			bindItem(item.data);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the editor header, not a list item
		if (position < 1) {
			return;
		}
		MediaItem item = adapter.getItems().get(position-1);
		String uri = "";
		if (item.data instanceof Cache) {
			Cache param = (Cache) item.data;
			uri = param.getUri();
		} else {
			Track param = (Track) item.data;
			uri = param.getUri();
		}
		// Clicking the item already shown does nothing. saveEdits must run while targetUri still
		// names the old item, or the edits would be written into the new one.
		if (!targetUri.equals(uri)) {
			saveEdits();
			// 送り先情報でデータ再セット
			targetUri = uri;
			bindItem(item.data);
		}
	}

	/**
	 * Shows each item's title, artist and album in a row, with its art or a fallback icon.
	 */
	static class MyAdapter extends BaseAdapter {
		final EditTagActivity activity;
		LayoutInflater inflater;

		List<MediaItem> items;

		public MyAdapter(EditTagActivity activity, Context context, List<MediaItem> items) {
			this.activity = activity;
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		/**
		 * @return items
		 */
		List<MediaItem> getItems() {
			return items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the item's hashCode.
			return items.get(position).hashCode();
		}

		// アイテムごとの描画
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their holder from the view tag instead of looking the views up
			// again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tag_list_item_row,
						parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MediaItem item = (MediaItem) getItem(position);
			String albumArt = null;
			String uri = "";
			if (item.data instanceof Cache) {
				Cache cache = (Cache) item.data;
				uri = cache.getUri();
				holder.textTitle.setText(cache.getTitle());
				holder.textContents.setText(cache.getArtist());
				holder.textInfomation.setText(cache.getAlbum());
				albumArt = cache.getAlbumArt();
			} else {
				Track track = (Track) item.data;
				uri = track.getUri();
				holder.textTitle.setText(track.getTitle());
				holder.textContents.setText(track.getArtist());
				holder.textInfomation.setText(track.getAlbum());
				albumArt = track.getAlbumArt();
			}

			if (albumArt != null) {
				// The icon's tag records which art URI the row shows, so a recycled row already
				// showing the same art skips reloading. A failed load clears the tag so the next
				// getView retries.
				String iconImageTag = (String) holder.imageIcon.getTag();
				if(iconImageTag == null || !iconImageTag.equals(albumArt)) {
					holder.imageIcon.setTag(albumArt);
					ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
					ImageLoader.getInstance().displayImage(albumArt, holder.imageIcon,
							activity.displayOptions, new SimpleImageLoadingListener() {
								public void onLoadingStarted(String textUri, View imageView) {
								}

								public void onLoadingFailed(String textUri, View imageView,
										FailReason failreason) {
									if (imageView != null) {
										ImageView iconImage = (ImageView) imageView;
										iconImage
												.setImageResource(R.drawable.albumart_mp_unknown);
										iconImage.setTag(null);
									}
								}

								public void onLoadingComplete(String textUri,
										View imageView, Bitmap bitmap) {
								}
							});
				}
			} else {
				// Clearing the tag keeps a later row with stored art from matching stale state.
				// The image is then resolved from the item's own URI.
				holder.imageIcon.setTag(null);
				String imageUri = MiscUtils.resolveUri(activity,
						uri, null);
				if (imageUri != null) {
					ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
					ImageLoader.getInstance().displayImage(imageUri, holder.imageIcon,
							activity.displayOptions, new SimpleImageLoadingListener() {
								public void onLoadingFailed(String textUri,
										View imageView, FailReason failreason) {
									if (imageView != null) {
										ImageView iconImage = (ImageView) imageView;
										iconImage
												.setImageResource(R.drawable.albumart_mp_unknown);
										iconImage.setTag(null);
									}
								}
							});
				} else {
					// Set directly, because there is nothing to load; a load still pending for the
					// row's earlier item is cancelled first.
					ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
					holder.imageIcon.setImageResource(R.drawable.albumart_mp_unknown);
				}
			}
			return convertView;
		}
	}

	/**
	 * Target row holder; its views are bound by EditTagActivity$ViewHolder$$ViewInjector.
	 */
	static class ViewHolder {
		ImageView imageIcon;
		TextView textTitle;
		TextView textContents;
		TextView textInfomation;

		/**
		 * ButterKnife.inject fills the four fields through the generated injector, which assigns
		 * them directly, so they must stay non-private.
		 */
		ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}
}
