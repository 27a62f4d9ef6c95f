/*
 * Shows a grid of the icons that IconRepository lists for one type, binding each cell according to
 * the icon's sourceType. Depending on that value, a cell loads a remote image through an
 * IconLoader, a resource, an animated frame sequence, a Glide image or a user file, and may show a
 * delete or add overlay. Each view holder is stored as the tag of its item and overlay views, so
 * click handlers recover the position saved during binding and forward it to the
 * OnItemActionListener. The list and its count are cached until reload, which itself posts no
 * change notification. selectedPosition decides which cell gets the focused background.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconLoader;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import java.io.File;
import java.util.List;

public class IconGridAdapter extends RecyclerView.Adapter<IconViewHolder>
{
    private final Activity activity;
    private final int type;
    private final LayoutInflater inflater;
    private List<IconInfo> icons;
    /**
     * getItemCount returns this cached value, so the count shown changes only in the constructor
     * and in reload.
     */
    private int itemCount;
    /**
     * One square pixel size is used for both the loader and the Glide override.
     */
    private final int itemSize;

    /**
     * Starts at 0, so the first cell is drawn as focused until setSelectedPosition moves the
     * selection.
     */
    private int selectedPosition = 0;
    private OnItemActionListener listener = null;

    public IconGridAdapter(Activity activity, int type)
    {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.type = type;
        this.icons = IconRepository.getInstance().listIcons(type);
        this.itemCount = icons.size();
        this.itemSize = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_width);
    }

    /**
     * Called when a remote icon finishes loading, so the listener can react once the cell has real
     * content.
     */
    private void notifyItemReady(IconViewHolder holder, int position)
    {
        if (listener != null) {
            listener.onItemLoaded(holder.itemView, position);
        }
    }

    /**
     * Uses the position stored in the holder during binding rather than asking the RecyclerView. A
     * holder that was never bound is skipped through the NO_POSITION check.
     */
    private void onItemClicked(View view)
    {
        if (listener == null) return;
        IconViewHolder holder = (IconViewHolder) view.getTag();
        int pos = holder.position;
        if (pos == RecyclerView.NO_POSITION) return;
        listener.onItemClick(view, pos);
    }

    private void onDeleteClicked(View view)
    {
        if (listener == null) return;
        IconViewHolder holder = (IconViewHolder) view.getTag();
        int pos = holder.position;
        if (pos == RecyclerView.NO_POSITION) return;
        listener.onDeleteClick(view, pos);
    }

    public IconInfo getItem(int position)
    {
        return icons.get(position);
    }

    /**
     * A linear scan by icon key that skips null entries. It returns NO_POSITION, which is -1, when
     * no key matches.
     */
    public int findPositionById(int id) {
        int itemCount = icons.size();
        for (int i=0;i<itemCount; i++) {
            IconInfo icon = icons.get(i);
            if (icon != null && icon.key == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, final int position)
    {
        // Saved for the click handlers, which read the holder through the view tags.
        holder.position = position;
        IconInfo icon = getItem(position);
        if (icon != null) {
            // Each bind gets a new loading animation to use as a placeholder. It is started only
            // in the branches that actually use it.
            AnimationDrawable loadingAnimation = (AnimationDrawable) ContextCompat.getDrawable(activity, R.drawable.downloading);
            // Source type 5 is loaded through the repository's request builder by key. Its
            // completion callback reports the cell as loaded, and if build returns null nothing is
            // loaded.
            if (icon.sourceType == 5) {
                loadingAnimation.start();
                IconLoader loader = IconRepository.getInstance().getIconSource().withKey(icon.firebasePath).setPlaceholder(loadingAnimation).withSize(itemSize, itemSize).into(holder.iconImage, () -> notifyItemReady(holder, position)).build();
                if (loader != null) {
                    loader.load(activity);
                }
                holder.deleteView.setVisibility(View.GONE);
            } else if (icon.sourceType == 6) {
                holder.iconImage.setImageResource(icon.getIconResId());
                holder.deleteView.setVisibility(View.GONE);
            } else if (icon.sourceType == 1 || icon.sourceType == 3) {
                if (type == 2 &&  icon.isAnimatable){
                    AnimationDrawable drawable = IconRepository.createAnimation(activity, icon);
                    if (drawable != null) {
                        drawable.setOneShot(false);
                        holder.iconImage.setImageDrawable(drawable);
                        drawable.start();
                    } else {
                        Glide.with(activity).load(icon.getIconResId()).override(itemSize, itemSize).placeholder(loadingAnimation).into(holder.iconImage);
                        loadingAnimation.start();
                    }
                } else {
                    Glide.with(activity).load(icon.getIconResId()).override(itemSize, itemSize).placeholder(loadingAnimation).into(holder.iconImage);
                    loadingAnimation.start();
                }
                holder.deleteView.setVisibility(View.GONE);
            } else if (icon.sourceType == 4) {
                File userIconFile = new File(ScreenLockUtils.getUserIconPath(activity, icon.key));
                Glide.with(activity).load(userIconFile).override(itemSize, itemSize).placeholder(loadingAnimation).error(R.drawable.question).into(holder.iconImage);
                loadingAnimation.start();
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setImageResource(R.drawable.delete);
                holder.deleteView.setClickable(true);
            } else if (icon.sourceType == 7) {
                AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(ScreenLockUtils.getAppContext(), R.drawable.circle_icon_preview);
                holder.iconImage.setImageDrawable(animation);
                animation.start();
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setImageResource(R.drawable.add);
                holder.deleteView.setClickable(false);
            } else if (icon.sourceType == 2) {
                holder.iconImage.setImageResource(R.drawable.gallery);

                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setImageResource(R.drawable.add);
                holder.deleteView.setClickable(false);
            } else if (icon.sourceType == 8) {
                int iconId = icon.getIconResId();
                // Clock styles 5 and 6 use their own preview images
                if (activity instanceof IconChooserActivity) {
                    IconChooserActivity iconActivity = (IconChooserActivity) activity;
                    if (iconActivity.clockStyle == 5L) {
                        iconId = R.drawable.ic_clock_5_preview;
                    } else if (iconActivity.clockStyle == 6L) {
                        iconId = R.drawable.ic_clock_6_preview;
                    }
                }
                holder.iconImage.setImageResource(iconId);
                holder.deleteView.setVisibility(View.GONE);
            }

            holder.badgeView.setVisibility(icon.isNew ? View.VISIBLE : View.GONE);

            // Only key 92 gets the alpha background. Every other key clears it, because recycled
            // holders may still carry it from an earlier bind.
            if (icon.getKey() == 92) {
                holder.backgroundView.setImageResource(R.drawable.alpha_background);
            } else {
                holder.backgroundView.setImageDrawable(null);
            }
        }
        // The selection background is applied even when the icon entry is null.
        if (selectedPosition == position) {
            holder.iconImage.setBackgroundResource(R.drawable.grid_item_focused);
        } else {
            holder.iconImage.setBackgroundResource(R.drawable.transparent);
        }
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.griditem, null);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
        ImageView backgroundView = (ImageView) itemView.findViewById(R.id.background);
        TextView badgeView = (TextView) itemView.findViewById(R.id.badge);
        ImageView deleteView = (ImageView) itemView.findViewById(R.id.delete);
        IconViewHolder holder = new IconViewHolder(itemView, imageView, backgroundView, badgeView, deleteView);

        // The holder is stored on both views so that either click handler can find the bound
        // position.
        itemView.setTag(holder);
        deleteView.setTag(holder);

        itemView.setOnClickListener(view -> onItemClicked(view));

        deleteView.setOnClickListener(view -> onDeleteClicked(view));

        return holder;
    }

    public void setOnItemActionListener(OnItemActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Does nothing when the position is unchanged. Otherwise passes the old position and then the
     * new one to notifyItemChanged.
     */
    public void setSelectedPosition(int position)
    {
        if (position != selectedPosition) {
            final int oldPosition = selectedPosition;
            selectedPosition = position;

            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);

        }
    }

    public void reload()
    {
        // Only the list and the cached count are refreshed. The caller must notify the adapter for
        // the grid to redraw.
        this.icons = IconRepository.getInstance().listIcons(type);
        this.itemCount = icons.size();
    }

    @Override
    public int getItemCount()
    {
        return itemCount;
    }

    @Override
    public long getItemId(int i)
    {
        // The item id is simply the position.
        return i;
    }

    public interface OnItemActionListener {
        void onItemClick(View view, int position);
        void onItemLoaded(View view, int position);
        void onDeleteClick(View view, int position);
    }
}
