/*
 * Shows MediaItem entries in a list: each has its HTML title, publish date, creator and a
 * thumbnail loaded by Glide from the item's thumbnail URL, and a null entry becomes an ad row.
 * Which constructor was used decides where a tap goes: to a LiveFragment.LiveItemListener or to a
 * VideoDetailFragment.OnItemClickListener. Callers can append more items with addItems.
 * playFirstItem autoplays only for the VideoDetailFragment callback.
 */
package com.alvetix.dukiplayer.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.local.LiveFragment;
import com.alvetix.dukiplayer.local.VideoDetailFragment;
import com.alvetix.dukiplayer.model.MediaItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<MediaItem> items;
	private LiveFragment.LiveItemListener itemListener;
	private VideoDetailFragment.OnItemClickListener itemCallback;
	private int layoutResId;
	private boolean adsEnabled=false;

	public VideoAdapter(Context context, int layoutResId, List<MediaItem> items, LiveFragment.LiveItemListener itemListener) {
		this.context = context;
		this.items = items;
		this.itemListener = itemListener;
		this.layoutResId = layoutResId;
	}

	public VideoAdapter(Context context, int layoutResId, List<MediaItem> items, VideoDetailFragment.OnItemClickListener itemCallback) {
		this.context = context;
		this.items = items;
		this.itemCallback = itemCallback;
		this.layoutResId = layoutResId;
	}

	/**
	 * Showing popup menu when tapping on 3 dots
	 */
	private void showPopupMenu(View view) {
		// inflate menu
		PopupMenu popup = new PopupMenu(context, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_live_thumb, popup.getMenu());
		popup.setOnMenuItemClickListener(new OptionsMenuListener());
		popup.show();
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// As in the local adapter, a null entry is the only thing that makes a row an ad.
		return (items.get(position) == null) ? VideoViewHolder.ITEM_AD : VideoViewHolder.ITEM_CONTENT;
	}

	public VideoAdapter.VideoViewHolder buildViewHolder(ViewGroup parent, int viewType) {
		VideoViewHolder viewHolder = null;
		View view;

		switch (viewType) {
			case VideoViewHolder.ITEM_AD:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_card_ad, parent, false);
				viewHolder = new VideoViewHolder(view, VideoViewHolder.ITEM_AD);
				break;
			case VideoViewHolder.ITEM_CONTENT:
				view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
				viewHolder = new VideoViewHolder(view, VideoViewHolder.ITEM_CONTENT);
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
		bindItem((VideoViewHolder) holder, position);
	}

	public void bindItem(final VideoViewHolder holder, final int position) {
		if (holder.getItemViewType() == VideoViewHolder.ITEM_CONTENT) {
			final MediaItem video = items.get(position);
			// A null title clears the title, so a recycled view does not keep the one it showed before.
			if (video.getTitle()!=null){
				// On API 23 and below the one-argument fromHtml is used; newer versions use the
				// overload that takes flags, here in compact mode, which was added in API 24.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
					holder.title.setText(Html.fromHtml(video.getTitle()));
				} else {
					holder.title.setText(Html.fromHtml(video.getTitle(), Html.FROM_HTML_MODE_COMPACT));
				}
			} else {
				holder.title.setText("");
			}
			holder.duration.setText(video.getPublishDate());
			// The publish date fills the duration view and the creator the count view; the field-to-view
			// pairing here is deliberate, so keep it when editing.
			holder.count.setText(video.getCreator());
			// loading the thumbnail
			Glide.with(context).load(video.getThumbnailUrl()).skipMemoryCache(true)
					.placeholder(android.R.color.black).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.thumbnail);

			// Each bind replaces the previous listener on a recycled view.
			holder.overflowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupMenu(holder.overflowButton);
				}
			});

			// Only one of the two listeners is set by the constructor, so a tap reaches exactly
			// that one; it reads the list again at the captured position.
			View.OnClickListener onItemClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemListener != null) {
						itemListener.onItemSelected(items.get(position));
					} else if (itemCallback != null) {
						itemCallback.onItemSelected(items.get(position));
					}
				}
			};
			holder.thumbnail.setOnClickListener(onItemClickListener);
			holder.title.setOnClickListener(onItemClickListener);
			holder.count.setOnClickListener(onItemClickListener);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			if (holder.nativeAdView != null) {
				holder.nativeAdView.setVideoOptions(new VideoOptions.Builder()
						.setStartMuted(true)
						.build());
				holder.nativeAdView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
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

	/**
	 * Appends to the list the adapter already holds, which is the caller's own list. When that
	 * list is null, the new items are dropped and nothing is refreshed.
	 */
	public void addItems(ArrayList<MediaItem> items) {
		if (this.items != null) {
			this.items.addAll(items);
			notifyDataSetChanged();

		}
	}

	/**
	 * Only autoplays when the adapter was built with the VideoDetailFragment callback and the list
	 * is not empty; the first entry is passed as it is, even if it is null.
	 */
	public void playFirstItem() {
		if (items != null && itemCallback != null && items.size()>0) {
			itemCallback.onItemSelected(items.get(0));
		}
	}

	/**
	 * Returns the live list, ad entries (nulls) included.
	 */
	public List getItems() {
		return this.items;
	}

	/**
	 * Click listener for popup menu items
	 */
	class OptionsMenuListener implements PopupMenu.OnMenuItemClickListener {

		public OptionsMenuListener() {
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			switch (menuItem.getItemId()) {
				// Like and dislike are marked as handled but do nothing else.
				case R.id.action_dislike:
				case R.id.action_like:
					return true;
				default:
			}
			return false;
		}
	}

	public void setLayoutResId(int layoutResourceId) {
		this.layoutResId = layoutResourceId;
	}

	/**
	 * Looks up only the views for its own type; the others stay null.
	 */
	public class VideoViewHolder extends RecyclerView.ViewHolder  {
		static final int ITEM_CONTENT = 1;
		static final int ITEM_AD = 0;

		private TextView title, count, publishDate, duration;
		private ImageView thumbnail, overflowButton;
		private NativeExpressAdView nativeAdView;
		private AdView adView;

		public VideoViewHolder(View view, int type) {
			super(view);
			if (type == ITEM_CONTENT) {
				title = (TextView) view.findViewById(R.id.title);
				count = (TextView) view.findViewById(R.id.count);
				publishDate = (TextView) view.findViewById(R.id.publish_date);
				duration = (TextView) view.findViewById(R.id.duration);
				thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				overflowButton = (ImageView) view.findViewById(R.id.overflow);
			} else {
				nativeAdView = (NativeExpressAdView) view.findViewById(R.id.adView);
				// An ad layout without the native view falls back to the banner at R.id.adView1.
				if (nativeAdView==null) {
					adView = (AdView) view.findViewById(R.id.adView1);
				}
			}
		}
	}
}
