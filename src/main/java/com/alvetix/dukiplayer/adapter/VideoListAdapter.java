/*
 * Feeds a RecyclerView from a list of HistoryEntry objects in which a null element marks an ad
 * slot. getItemViewType maps null to type 0 and any entry to type 1, buildHolder inflates the ad
 * card or the configurable entry layout to match, and bindHolder either fills an entry row or
 * starts an ad request. A row click goes to whichever of the two listener kinds the chosen
 * constructor stored. Every holder detach clears Glide's memory cache.
 */
package com.alvetix.dukiplayer.adapter;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import com.alvetix.dukiplayer.local.YoutubeFragment;
import com.alvetix.dukiplayer.local.YoutubeDetailFragment;
import com.alvetix.dukiplayer.model.HistoryEntry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {
    private Context context;
    private boolean attached = false;
    /**
     * Each constructor fills only one of these two listeners and leaves the other null; the row
     * click handler tries this one first, while playFirstItem uses only the other.
     */
    private YoutubeFragment.OnFragmentInteractionListener listener;
    private YoutubeDetailFragment.ItemSelectListener clickListener;
    private List<HistoryEntry> items;
    /**
     * Layout for entry rows (view type 1); ad rows always inflate album_card_ad instead.
     */
    private int layoutResId;

    public VideoListAdapter(Context context, int layoutResId, List<HistoryEntry> items, YoutubeFragment.OnFragmentInteractionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.layoutResId = layoutResId;
    }

    public VideoListAdapter(Context context, int layoutResId, List<HistoryEntry> items, YoutubeDetailFragment.ItemSelectListener listener) {
        this.context = context;
        this.items = items;
        this.clickListener = listener;
        this.layoutResId = layoutResId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Only affects holders built after the call, because buildHolder reads the field when it
     * inflates; existing holders, recycled ones included, keep the layout they were inflated with.
     */
    public void setLayoutResId(int layoutResId){

        this.layoutResId = layoutResId;
    }

    /**
     * @param view the button that must be clicked to show the PopupMenu.
     */
    private void showOverflowMenu(View view) {
        // The popup is anchored to the tapped overflow button, and a new one is built on every
        // tap.
        PopupMenu popup = new PopupMenu(context,view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_youtube_thumb, popup.getMenu());
        popup.setOnMenuItemClickListener(new MenuClickListener());
        popup.show();
    }

    /**
     * Does nothing when the adapter was made with the fragment listener or when the list is null
     * or empty; otherwise hands the element at index 0 to the item-select listener.
     */
    public void playFirstItem(){
        if(items != null && clickListener != null) {
            if (items.size() > 0) {
                clickListener.onItemSelected(items.get(0));
            }
        }
    }

    public ViewHolder buildHolder(ViewGroup parent, int viewType){
        ViewHolder holder = null;
            // Only 0 (ad) and 1 (entry) are handled, matching getItemViewType; any other type
            // leaves holder null.
            switch (viewType) {
                case 0:{
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_card_ad, parent, false);
                    holder = new ViewHolder(view,0);
                    break;
                }
                case 1:{
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
                    holder = new ViewHolder(view,1);
                    break;
                }
            }
        return holder;
    }

    public void bindHolder(final ViewHolder holder,final int position){
        // Type 1 rows show an entry; every other row is treated as an ad slot.
        if (holder.getItemViewType() == 1){
            final HistoryEntry item = items.get(position);

            holder.titleView.setText(item.getTitle());
            holder.countView.setText(item.getTime());
            holder.durationView.setText(item.getDuration());
            if (context != null){
                try {
                    // Skips Glide's memory cache, keeps only the transformed result on disk and
                    // shows black until the image arrives; any exception from Glide is printed and
                    // the row keeps its texts.
                    Glide.with(context).load(item.getDate()).skipMemoryCache(true).placeholder(android.R.color.black).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.thumbnailView);
                }catch (Exception e){e.printStackTrace();}
            }
            holder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOverflowMenu(holder.overflowButton);
                }
            });


            // Reads items at the position captured when the row was bound, and prefers the
            // fragment listener over the item-select listener when both are set.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VideoListAdapter.this.listener != null){
                        VideoListAdapter.this.listener.onItemSelected(items.get(position));
                    }else if (clickListener != null){
                        clickListener.onItemSelected(items.get(position));
                    }

                }
            };

            // The duration view and the overflow button get no row click; the button opens the
            // menu instead.
            holder.thumbnailView.setOnClickListener(listener);
            holder.titleView.setOnClickListener(listener);
            holder.countView.setOnClickListener(listener);

        }else{
            // A fresh request is built on every bind, so an ad row reloads its ad each time it is
            // bound.
            AdRequest request = new AdRequest.Builder().build();
            // ViewHolder sets nativeAdView when the layout has R.id.adView and falls back to
            // adView otherwise; if neither is found, nothing is loaded.
            if (holder.nativeAdView != null){
                holder.nativeAdView.setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build());
                holder.nativeAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        // GONE makes a failed slot take no space; a later successful load on the
                        // same view shows it again.
                        holder.nativeAdView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        holder.nativeAdView.setVisibility(View.VISIBLE);
                    }
                });
                holder.nativeAdView.loadAd(request);
            } else if (holder.adView != null){

                holder.adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        holder.adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        holder.adView.setVisibility(View.VISIBLE);
                    }
                });
                holder.adView.loadAd(request);
            }

        }
    }

    public void attachHolder(final ViewHolder holder){
        super.onViewAttachedToWindow(holder);
        attached = true;
    }

    public void detachHolder(final ViewHolder holder){
        super.onViewDetachedFromWindow(holder);
        attached = false;

        try{
            // Clears Glide's whole memory cache, not only this row's image, each time any holder
            // leaves the window; errors are only printed.
            Glide.get(context).clearMemory();
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder){
        attachHolder((ViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((ViewHolder) holder);
    }

    @Override
    public int getItemViewType(int position){
        // A null element marks an ad slot, so [entry, null, entry] gives types 1, 0, 1.
        if(items.get(position) == null){
            return 0;
        }
        return 1;
    }

    /**
     * Click listener for popup menu items
     */
    class MenuClickListener implements PopupMenu.OnMenuItemClickListener {

        public MenuClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Like and dislike are reported as handled by returning true with no further action;
            // any other item returns false.
            switch (menuItem.getItemId()) {
                case R.id.action_like:
                    return true;

                case R.id.action_dislike:
                    return true;

                default:

            }
            return false;
        }
    }

    /**
     * Holds view references for both row kinds; the fields of the other kind stay null, so the
     * view type must be checked before use.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private AdView adView;
        private NativeExpressAdView nativeAdView;
        private TextView durationView;
        private TextView titleView;
        private TextView countView;
        private TextView publishDateView;
        private  ImageView thumbnailView;
        private ImageView overflowButton;
        public ViewHolder(View itemView,int type){
            super(itemView);
            if (type == 1) {
                durationView = (TextView) itemView.findViewById(R.id.duration);
                titleView = (TextView) itemView.findViewById(R.id.title);
                countView = (TextView) itemView.findViewById(R.id.count);
                publishDateView = (TextView) itemView.findViewById(R.id.publish_date);
                thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
                overflowButton = (ImageView) itemView.findViewById(R.id.overflow);
            }else{
                // Ad layouts may hold either a native express view under R.id.adView or a banner
                // AdView under R.id.adView1; the banner is looked up only when the first is
                // absent.
                nativeAdView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
                if (nativeAdView == null){
                    adView = (AdView) itemView.findViewById(R.id.adView1);
                }
            }
        }
    }
}
