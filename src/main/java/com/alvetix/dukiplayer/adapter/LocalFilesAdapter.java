/*
 * Shows local video files in a list where a null entry becomes an ad row and every other entry
 * becomes a content row with a thumbnail, name, duration and folder name. Taps on a content row go
 * to the host's chosen-video listener until a long press on a thumbnail turns on selection mode.
 * After that, taps add video ids to selectedIds, and only clearSelection turns the mode off again
 * and tells the host fragment to hide its floating button. The overflow menu shares, deletes or
 * renames the file on disk. Delete and rename then update the list and the matching videoId entry
 * in the static JsonArrayStore.cachedData, and write the whole array back to the "data" cache.
 */
package com.alvetix.dukiplayer.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.local.LocalFragment;
import com.alvetix.dukiplayer.local.LocalDetailFragment;
import com.alvetix.dukiplayer.dialog.ConfirmDialog;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.core.util.JsonArrayUtils;
import com.alvetix.dukiplayer.model.VideoFile;
import com.alvetix.dukiplayer.util.JsonArrayStore;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView adapter for local video files with long-press multi-select; a null entry marks an
 * ad row. Built for either LocalFragment or LocalDetailFragment, which sets which listener fields are
 * non-null.
 */
public class LocalFilesAdapter extends RecyclerView.Adapter  {
	private Context context;
	private List<VideoFile> items;
	/**
	 * Ids of the selected videos, each held once. It is null until a long press creates it and is
	 * set back to null by clearSelection, so getSelectedIds can return null.
	 */
	private List<Integer> selectedIds;
	private LocalFragment.LocalListener itemListener;
	private LocalDetailFragment.FragmentListener clickListener;
	private LocalFragment localFragment;
	private LocalDetailFragment detailFragment;
	/**
	 * Set to true by a long press and back to false only by clearSelection; removing the last
	 * selected id leaves it on.
	 */
	private boolean selectionMode =false;
	/**
	 * Read only when a content view is inflated, so setLayoutResId affects views created after the
	 * change, not ones already built.
	 */
	private int layoutResId;

	public LocalFilesAdapter(LocalFragment fragment, Context context, int layoutResId, List<VideoFile> items,
							 LocalFragment.LocalListener itemListener) {
		this.localFragment = fragment;
		this.context = context;
		this.items = items;
		this.itemListener = itemListener;
		this.layoutResId = layoutResId;

		// Empties Glide's in-memory cache when the adapter is built for the list fragment; the
		// thumbnails in bindItem also skip the memory cache, so they load from Glide's disk cache
		// or from the file.
		Glide.get(context).clearMemory();
	}

	public LocalFilesAdapter(LocalDetailFragment fragment, Context context, int layoutResId, List<VideoFile> items,
							 LocalDetailFragment.FragmentListener itemClickListener) {
		this.context = context;
		this.detailFragment = fragment;
		this.items = items;
		this.clickListener = itemClickListener;
		this.layoutResId = layoutResId;
	}
	/**
	 * Renames the file within its own folder and keeps its extension. For example, "clip" typed
	 * for "/v/a.mp4" gives "/v/clip.mp4". On success it updates the VideoFile in place and
	 * rewrites the cached entry that has the same videoId.
	 */
	private void renameItem(int position, String newName) {
		File file = new File(items.get(position).getPath());
		if(file.exists()) {
			// The extension is the file name from its last dot on, and empty for a name with no dot.
			// Example: "/v/a.mp4" gives ".mp4".
			String extn = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".")) : "";
			String newPath = file.getParent() + File.separator + newName;
			// The check ignores case, so "clip.MP4" already ends with ".mp4" and gets nothing
			// added. When the old name has no dot, extn is empty, endsWith("") is true, and the
			// typed name is used as is.
			if (!newPath.toLowerCase().endsWith(extn.toLowerCase())) {
				newPath+=extn;
			}
			File newFile = new File(newPath);
			// A name another file of the folder already has is refused, so that file is not
			// replaced; a change of case in the file's own name still passes.
			boolean rename = (!newFile.exists() || newPath.equalsIgnoreCase(file.getAbsolutePath())) && file.renameTo(newFile);
			Toast.makeText(context, rename?"File Renamed"+newFile.getAbsolutePath():"Unabled to rename", Toast.LENGTH_SHORT).show();
			VideoFile newVideoFile =null;
			// The same VideoFile object is changed and put back at its position. Its ext keeps the
			// dot and is lowercased, so "b.MKV" stores ".mkv".
			if (rename && newFile.exists()) {
				newVideoFile = items.get(position);
				newVideoFile.setName(newFile.getName());
				newVideoFile.setDirName(newFile.getParentFile().getName());
				newVideoFile.setPath(newFile.getAbsolutePath());
				newVideoFile.setExt(newFile.getName().contains(".") ? newFile.getName().substring(newFile.getName().lastIndexOf(".")).toLowerCase() : "");
				items.set(position, newVideoFile);
			}
			notifyDataSetChanged();
			// The cache entry is found by video id, as filtered lists and ad rows shift positions.
			if(JsonArrayStore.cachedData!=null&&newVideoFile!=null){
				try {
					int index = 0;
					while (JsonArrayStore.cachedData.getJSONObject(index).getInt("videoId") != newVideoFile.getVideoId()) index++;
					JSONObject obj = JsonArrayStore.cachedData.getJSONObject(index);
					obj.put("path", newVideoFile.getPath());
					obj.put("ext", newVideoFile.getExt());
					obj.put("name", newVideoFile.getName());
					obj.put("dirName", newVideoFile.getDirName());
					// Wraps the whole array under "filesArr", the same shape deleteItem writes,
					// and overwrites the "data" cache.
					JSONObject holder = new JSONObject();
					holder.put("filesArr", JsonArrayStore.cachedData);
					String json = holder.toString();
					CacheUtils.writeCache(json, "data");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(context, "No File found at this location", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Showing popup menu when tapping on 3 dots
	 */
	private void showPopupMenu(View view, final int position) {
		// inflate menu
		PopupMenu popup = new PopupMenu(context, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_local_thumb, popup.getMenu());
		// The row position is captured when the menu opens, and the chosen action uses that
		// position.
		popup.setOnMenuItemClickListener(new OptionsMenuListener(position));
		popup.show();
	}

	/**
	 * Click listener for popup menu items
	 */
	class OptionsMenuListener implements PopupMenu.OnMenuItemClickListener {
		/**
		 * Adapter position of the row whose overflow button opened the menu, as it was when that
		 * row was last bound.
		 */
		int position;
		public OptionsMenuListener(int pos) {
			this.position =pos;
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			switch (menuItem.getItemId()) {
				case R.id.action_share:
					shareFile("Share via", items.get(position).getPath());
					return true;
				case R.id.action_delete:
					// Only onDelete is filled in here, so the dialog can only report back a
					// delete; the rename dialog below fills in only onRename.
					ConfirmDialog deleteDialog = new ConfirmDialog(context,
							position, 1);
					deleteDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
						@Override
						public void onRename(int position, String text) {
						}

						@Override
						public void onDelete(int position) {
							deleteItem(position);
						}

						@Override
						public void onConfirm() {
						}
					});
					deleteDialog.show();
					return true;
				case R.id.action_rename:
					ConfirmDialog renameDialog = new ConfirmDialog(context,
							position, 2);
					renameDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
						@Override
						public void onRename(int position, String text) {
							renameItem(position, text);
						}
						@Override
						public void onDelete(int position) {
						}

						@Override
						public void onConfirm() {
						}
					});
					// Starts the rename field with the current file name, extension included.
					renameDialog.setInitialText(items.get(position).getName());
					renameDialog.show();
					return true;
				default:
			}
			// Returning false for any other item leaves it unhandled, so other menu handling can
			// still process it.
			return false;
		}
	}

	/**
	 * Deletes the file from disk, removes its entry from the list, then removes the cache entry
	 * with the same videoId and rewrites the "data" cache. A failed delete or a missing file only
	 * shows a toast.
	 */
	private void deleteItem(int position) {
		File file = new File(items.get(position).getPath());
		if (file.exists()) {
			boolean delete = file.delete();
			if(delete) {
				// The item is kept before it is removed, because its videoId is still needed to
				// find the cache entry after the list has shifted.
				VideoFile oldFile = items.get(position);
				items.remove(position);
				Toast.makeText(context, "File Deleted", Toast.LENGTH_SHORT).show();
				notifyDataSetChanged();
				if (JsonArrayStore.cachedData != null) {
					try {
						int index = 0;
						while (JsonArrayStore.cachedData.getJSONObject(index).getInt("videoId") != oldFile.getVideoId()) index++;
						// The static array is replaced by whatever removeJsonItem returns, and
						// that array is the one written to the cache.
						JsonArrayStore.cachedData = JsonArrayUtils.removeJsonItem(JsonArrayStore.cachedData, index);
						JSONObject holder = new JSONObject();
						holder.put("filesArr", JsonArrayStore.cachedData);
						String json = holder.toString();
						CacheUtils.writeCache(json, "data");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(context, "Unable to delete", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "No File found at this location", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The item count includes ad rows, and a null entry is the only thing that makes a row an
		// ad.
		return (items.get(position) == null) ? LocalViewHolder.ITEM_AD : LocalViewHolder.ITEM_CONTENT;
	}

	/**
	 * Ad rows always use album_card_ad, and content rows use layoutResId as it is at inflate time;
	 * any other view type returns a null holder.
	 */
	public LocalViewHolder buildViewHolder(ViewGroup parent, int viewType) {
		LocalViewHolder viewHolder = null;
		View view;

		switch (viewType) {
			case LocalViewHolder.ITEM_AD:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_card_ad, parent, false);
				viewHolder = new LocalViewHolder(view, LocalViewHolder.ITEM_AD);
				break;
			case LocalViewHolder.ITEM_CONTENT:
				view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
				viewHolder = new LocalViewHolder(view, LocalViewHolder.ITEM_CONTENT);
				break;
			default:
				break;
		}

		return viewHolder;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return buildViewHolder(parent, viewType);
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((LocalViewHolder) holder, position);
	}

	/**
	 * Sets up a content row's views and listeners, or starts an ad load for an ad row. The
	 * listeners capture this position and this videoFile, and every selection change calls
	 * notifyDataSetChanged, so the rows are bound again with fresh values.
	 */
	public void bindItem(final LocalViewHolder holder, final int position) {
		if (holder.getItemViewType() == LocalViewHolder.ITEM_CONTENT) {
			final VideoFile videoFile = items.get(position);
			// INVISIBLE rather than GONE keeps the icon's space in the layout, so rows do not
			// shift as items are selected.
			if (selectedIds!=null && selectedIds.size()>0 && selectedIds.contains(videoFile.getVideoId())){
				holder.selectionIcon.setVisibility(View.VISIBLE);
			}else {
				holder.selectionIcon.setVisibility(View.INVISIBLE);
			}
			holder.title.setText(videoFile.getName());
			holder.duration.setText(videoFile.getDuration());
			// The count view shows the file's folder name.
			holder.count.setText(videoFile.getDirName());

            // loading the thumbnail
			Glide.with(context).load(videoFile.getPath()).skipMemoryCache(true)
					.placeholder(android.R.color.black).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.thumbnail);

			// Each bind replaces the previous listener, so a recycled view opens the menu for its
			// new position.
			holder.overflowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupMenu(holder.overflowButton, position);
				}
			});

			View.OnClickListener onItemClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In selection mode a tap adds the id once; tapping a selected item keeps it
					// selected.
					if(selectionMode){
						if(selectedIds==null){
							selectedIds = new ArrayList<>();
						}
						if(!selectedIds.contains(videoFile.getVideoId())) selectedIds.add(videoFile.getVideoId());
						notifyDataSetChanged();
					} else if (itemListener != null) {
						// Reads the list again at the captured position instead of using
						// videoFile, so it returns whatever entry is at that position when the tap
						// happens.
						itemListener.onVideoChosen(items.get(position));
					} else if (clickListener != null) {
						clickListener.onVideoChosen(items.get(position));
					}
				}
			};
			holder.thumbnail.setOnClickListener(onItemClickListener);
			holder.title.setOnClickListener(onItemClickListener);
			holder.count.setOnClickListener(onItemClickListener);
			// Only a long press on the thumbnail starts selection mode, and the long press also
			// selects that video.
			holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					selectionMode =true;
					if(selectionMode){
						if(selectedIds==null){
							selectedIds = new ArrayList<>();
						}
						// Only the host fragment given to the constructor is non-null, so exactly
						// one of these two calls runs.
						if(localFragment!=null) {
							localFragment.animateFab(true);
						}
						if(detailFragment!=null) {
							detailFragment.animateFab(true);
						}
						if(!selectedIds.contains(videoFile.getVideoId())) selectedIds.add(videoFile.getVideoId());
						notifyDataSetChanged();
					}
					return true;
				}
			});
			holder.selectionIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing an id does not end selection mode, even when the list becomes
					// empty.
					if(selectedIds!=null&&selectedIds.size()>0&&selectedIds.contains(videoFile.getVideoId())){
						for(int i=0;selectedIds!=null&&i<selectedIds.size();i++){
							// getVideoId is an int, so the stored Integer is unboxed and compared
							// by value.
							if(selectedIds.get(i)==videoFile.getVideoId()){
								// Each id is held once, so removing the match deselects the item.
								selectedIds.remove(i);
								notifyDataSetChanged();
								break;
							}
						}
					}
				}
			});
		} else {
			// One request is built for each bind. The row uses the native ad view if its layout
			// has R.id.adView, and otherwise the banner at R.id.adView1.
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			if(holder.nativeAdView!=null) {
				holder.nativeAdView.setVideoOptions(new VideoOptions.Builder()
						.setStartMuted(true)
						.build());
				holder.nativeAdView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						// A failed load collapses the row to GONE; a later successful load makes
						// it VISIBLE again, which matters when a recycled holder was hidden
						// before.
						holder.nativeAdView.setVisibility(View.GONE);
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						holder.nativeAdView.setVisibility(View.VISIBLE);
					}
				});
				holder.nativeAdView.loadAd(adRequest);
			}else if(holder.adView!=null){
				holder.adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						holder.adView.setVisibility(View.GONE);
					}
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						holder.adView.setVisibility(View.VISIBLE);
					}
				});
				holder.adView.loadAd(adRequest);
			}
		}

	}

	public void shareFile(String message, String path) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
		intent.setType("file/*");
		context.startActivity(Intent.createChooser(intent, message));
	}

	/**
	 * The adapter keeps this exact list, so the list the caller passed in is the one deleteItem
	 * and renameItem change.
	 */
	public void setItems(List<VideoFile> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Only the views for its own type are looked up; the rest stay null, which is why the ad
	 * branch of bindItem checks for null before using a view.
	 */
	public class LocalViewHolder extends RecyclerView.ViewHolder  {
		static final int ITEM_CONTENT = 1;
		static final int ITEM_AD = 0;

		private TextView title, duration, count;
		private ImageView thumbnail, selectionIcon, overflowButton;
		private NativeExpressAdView nativeAdView;
		private AdView adView;

		public LocalViewHolder(View view, int type) {
			super(view);
			if (type == ITEM_CONTENT) {
				title = (TextView) view.findViewById(R.id.title);
				duration = (TextView) view.findViewById(R.id.duration);
				count = (TextView) view.findViewById(R.id.count);
				thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				selectionIcon = (ImageView) view.findViewById(R.id.selection);
				overflowButton = (ImageView) view.findViewById(R.id.overflow);

				title.setEnabled(false);
			} else {
				nativeAdView = (NativeExpressAdView) view.findViewById(R.id.adView);
				// An ad layout without the native view falls back to the banner view.
				if (nativeAdView == null) {
					adView = (AdView) view.findViewById(R.id.adView1);
				}
			}

		}

	}

	/**
	 * Returns the live list, not a copy, and returns null when no selection has been made or after
	 * clearSelection.
	 */
	public List<Integer> getSelectedIds() {
		return this.selectedIds;
	}

	public void setLayoutResId(int layoutResourceId) {
		this.layoutResId = layoutResourceId;
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	/**
	 * Turns off selection mode, drops every selected id, refreshes the rows and tells the host
	 * fragment to hide its floating button.
	 */
	public void clearSelection() {
		selectionMode =false;
		selectedIds =null;
		notifyDataSetChanged();
		if(localFragment!=null) {
			localFragment.animateFab(false);
		}
		if(detailFragment!=null) {
			detailFragment.animateFab(false);
		}
	}

	public void playFirstItem() {
		// Autoplay is skipped during selection and only works for the LocalDetailFragment constructor,
		// which sets clickListener.
		if (items != null && !isSelectionMode() && clickListener != null && items.size()>0) {
			clickListener.onVideoChosen(items.get(0));
		}
	}

    /**
     * Returns the same flag as isSelectionMode.
     */
    public boolean isMultiSelectActive() {
        return selectionMode;
    }
}
