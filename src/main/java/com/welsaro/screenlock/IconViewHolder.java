/*
 * Holds views found once for one grid cell, so each bind reuses them instead of searching the
 * layout again.
 */
package com.welsaro.screenlock;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One cell of the icon grid (layout griditem). position is the adapter position of the last bind,
 * which the click handlers read.
 */
public class IconViewHolder extends RecyclerView.ViewHolder {
    public final ImageView iconImage;
    public final ImageView backgroundView;
    public final TextView badgeView;
    public final ImageView deleteView;
    /**
     * Starts at NO_POSITION, i.e. -1, until the adapter writes it during a bind.
     */
    public int position = RecyclerView.NO_POSITION;

    public IconViewHolder(View itemView, ImageView iconImage, ImageView backgroundView, TextView badgeView, ImageView deleteView) {
        super(itemView);
        this.iconImage = iconImage;
        this.backgroundView = backgroundView;
        this.badgeView = badgeView;
        this.deleteView = deleteView;
    }
}
