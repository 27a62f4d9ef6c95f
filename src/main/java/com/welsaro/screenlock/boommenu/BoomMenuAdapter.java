/*
 * Shows one page of menu slots from a BoomMenuStore as a draggable grid and writes edits back to
 * that store. Binding picks the icon, label and colors by item type, and toggle items are
 * highlighted when the system setting they stand for is on. Theme colors are resolved in the
 * constructor and in setTheme, then read at bind time. showNames switches item and label sizes,
 * and showAddButton switches edit mode with delete buttons and the add slot. The item count
 * follows the store's column count, and item ids come from each item's time so the adapter can use
 * stable ids.
 */
package com.welsaro.screenlock.boommenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.ActionTextHelper;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

public class BoomMenuAdapter extends RecyclerView.Adapter<BoomMenuAdapter.BoomMenuViewHolder>
        implements DraggableItemAdapter<BoomMenuAdapter.BoomMenuViewHolder> {

    private final Context context;
    private final ThemeColors themeHelper;

    private final BoomMenuStore store;
    private Resources resources;

    /**
     * Pixel size passed to Glide as the override width and height for icons loaded from a URI.
     */
    private final int iconSize;

    /**
     * Container sizes for the two label modes; the NoName pair is used when showNames is false.
     */
    private final int iconHeight;
    private final int iconHeightNoName;
    private final int iconWidth;
    private final int iconWidthNoName;
    private final int textHeight;
    private final int textHiddenHeight;

    /**
     * Chooses the size set and label visibility in onBindViewHolder; change it through
     * setShowNames so the grid is redrawn.
     */
    private boolean showNames;

    /**
     * 0 makes onMoveItem shift items between the two positions; any other value swaps the two
     * items instead.
     */
    private int sortMode = 0;
    /**
     * Edit mode: shows delete buttons on real items and the plus icon on the add slot. Setting it
     * does not refresh the grid, so it takes effect on the next bind.
     */
    private boolean showAddButton = false;

    /**
     * Fill shown behind an item while it is being dragged.
     */
    private int backgroundColor;
    /**
     * Color for labels and tinted icons of items that are not toggled on.
     */
    private int textColor;
    private String themeName;
    private int themeColor;

    /**
     * Receives taps on grid items; it may be null, and then taps are ignored.
     */
    private BoomMenuItemClickListener listener;

    public interface BoomMenuItemClickListener {
        void onItemClick(View view, int position, BoomMenuItem item);
    }

    /**
     * Keeps the container, icon, label and delete views found once when a grid cell is inflated.
     */
    protected static class BoomMenuViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder {

        private final RelativeLayout container;
        private final ImageView icon;
        private final TextView label;
        private final View deleteButton;

        private BoomMenuViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            icon = itemView.findViewById(androidx.work.R.id.icon);
            label = itemView.findViewById(android.R.id.text1);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Reads every size dimension once and resolves the theme colors before any bind, using the
     * same rules as setTheme.
     */
    public BoomMenuAdapter(Context context, BoomMenuStore store, ThemeColors helper, String themeName,
                           int themeColor, boolean showNames) {
        this.context = context;
        resources = context.getResources();
        this.iconHeight = resources.getDimensionPixelOffset(R.dimen.boom_menu_item_height);
        this.iconWidth = resources.getDimensionPixelOffset(R.dimen.boom_menu_item_width);
        this.iconHeightNoName = resources.getDimensionPixelOffset(R.dimen.boom_menu_item_height_no_name);
        this.iconWidthNoName = resources.getDimensionPixelOffset(R.dimen.boom_menu_item_width_no_name);
        this.textHeight = resources.getDimensionPixelOffset(R.dimen.boom_menu_item_text_height);
        this.textHiddenHeight = resources.getDimensionPixelOffset(R.dimen.boom_menu_item_text_invisible);

        this.store = store;
        this.themeHelper = helper;
        this.themeName = themeName;
        this.themeColor = themeColor;

        this.showNames = showNames;

        iconSize = context.getResources().getDimensionPixelSize(R.dimen.boom_menu_icon_size);

        // A custom theme uses the raw color as the background. Only on API 24 and above is the
        // text color derived from it; below that textColor keeps its field default of 0.
        if (themeName.equalsIgnoreCase("THEME_CUSTOM")) {
            this.backgroundColor = themeColor;

            // For auto color.
            if (Build.VERSION.SDK_INT >= 24) {
                this.textColor = ThemeColors.getTextTint(backgroundColor);
            }
        } else {
            this.backgroundColor = helper.resolvePrimary(context, themeName, themeColor);
            this.textColor = helper.resolvePrimaryText(context, themeName, themeColor);
        }

        // Stable ids rely on getItemId, which returns each item's time value.
        setHasStableIds(true);
    }

    /**
     * Reports whether a type-2 toggle item's system setting is currently on. The custom id selects
     * which setting is read, and unknown ids or other item types give false.
     */
    @TargetApi(21)
    private boolean isToggleOn(int position, BoomMenuItem menuItem) {
        if (menuItem.getType() == 2) {
            switch (menuItem.getCustomId()) {
                case 1:
                    // auto-rotate
                    int isAutoRotate = 0;
                    try {
                        // A missing setting counts as off, and only the value 1 counts as on.
                        isAutoRotate = Settings.System.getInt(context.getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION);
                    } catch (Settings.SettingNotFoundException e) {
                        isAutoRotate = 0;
                    }
                    isAutoRotate = (isAutoRotate == 1) ? 1 : 0;
                    if (isAutoRotate == 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 2:
                    // GPS
                    final String gpsState = Settings.System.getString(context.getContentResolver(),
                            Settings.System.LOCATION_PROVIDERS_ALLOWED);
                    // On when the comma-separated list of allowed location providers contains
                    // "gps"; a null or empty list means off.
                    return !TextUtils.isEmpty(gpsState) && gpsState.contains("gps");
                case 3:
                    // airplane mode
                    int isAirplaneMode = 0;
                    try {
                        isAirplaneMode = Settings.Global.getInt(context.getContentResolver(),
                                Settings.Global.AIRPLANE_MODE_ON);
                    } catch (Settings.SettingNotFoundException e) {
                        isAirplaneMode = 0;
                    }
                    isAirplaneMode = (isAirplaneMode == 1) ? 1 : 0;
                    if (isAirplaneMode == 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 4:
                    return ScreenLockUtils.isMobileDataEnabled();
                case 5:
                    // Wi-Fi
                    int isWifiOn = 0;
                    try {
                        // Values 1 and 2 count as on; 3, any other value or a missing setting
                        // count as off.
                        switch (Settings.System.getInt( context.getContentResolver(), Settings.System.WIFI_ON)) {
                            case 1:
                            case 2:
                                isWifiOn = 1;
                                break;
                            case 3:
                                isWifiOn = 0;
                                break;
                            default:
                                isWifiOn = 0;
                                break;
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        isWifiOn = 0;
                    }
                    return isWifiOn == 1;
                case 6:
                    // Bluetooth
                    int isBluetoothOn = 0;
                    try {
                        // As with rotation, only the value 1 counts as on.
                        isBluetoothOn = Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON);
                    } catch (Settings.SettingNotFoundException e) {
                        isBluetoothOn = 0;
                    }
                    isBluetoothOn = (isBluetoothOn == 1) ? 1 : 0;
                    if (isBluetoothOn == 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 21:
                    // NFC
                    try {
                        // getDefaultAdapter gives null on devices without NFC; the resulting
                        // exception, like any other, is reported as off.
                        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
                        return nfc.isEnabled();
                    } catch (Exception e) {
                        return false;
                    }

                case 32:
                    // Id 32 is on in silent ringer mode and id 33 in vibrate mode; a missing audio
                    // service gives false.
                    final AudioManager systemService = (AudioManager) ScreenLockUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                    if (systemService == null) {
                        return false;
                    }
                    return systemService.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
                case 33:
                    final AudioManager audioManager = (AudioManager) ScreenLockUtils.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager == null) {
                        return false;
                    }
                    return AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode();
            }
        }
        return false;
    }

    /**
     * Replaces the slot with a new BoomMenuItem for the same position, then redraws every cell
     * because the store reindexes all items.
     */
    private void toggleItem(int position) {
        store.resetItem(position);
        notifyDataSetChanged();
    }

    private void onDeleteClick(BoomMenuViewHolder holder, int position, View v) {
        // The reset is posted to run after the current click has been handled, using the position
        // captured when the cell was bound.
        holder.deleteButton.post(() -> toggleItem(position));
    }

    private void dispatchItemClick(final int position, BoomMenuItem item, View v2) {
        if (listener != null) {
            listener.onItemClick(v2, position, item);
        }
    }

    @Override
    public void onBindViewHolder(BoomMenuViewHolder holder, int position) {
        // Toggle state is read from system settings on every bind, so a redraw picks up changes
        // made outside the app.
        final BoomMenuItem item = store.getItem(position);

        boolean blnToggleOn = isToggleOn(position, item);

        // set height and width for container
        ViewGroup.LayoutParams paramItem = (holder.container.getLayoutParams());
        // Cell size follows the label mode, because hidden labels need a smaller cell.
        if (showNames) {
            paramItem.height = iconHeight;
            paramItem.width = iconWidth;
        } else {
            paramItem.height = iconHeightNoName;
            paramItem.width = iconWidthNoName;
        }
        holder.container.setLayoutParams(paramItem);

        if (item.getType() == 2) {
            holder.icon.setImageDrawable(item.getIcon());
            // Custom id 34 shows the item's activity name instead of its label.
            if (item.getCustomId() == 34) {
                holder.label.setText(item.getActivityName());
            } else {
                holder.label.setText(item.getLabel());
            }

            if (blnToggleOn) {
                // Highlight color falls back to the default accent. A custom theme derives it from
                // themeColor only on API 24 and above, and other themes resolve it through
                // ThemeColors.
                int highlightColor = ThemeColors.defaultAccent;

                if (themeName.equalsIgnoreCase("THEME_CUSTOM")) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        highlightColor = ThemeColors.getHighlightTint(themeColor);
                    }
                } else {
                    highlightColor = themeHelper.resolvePrimaryTextHighlight(context, themeName, themeColor);
                }

                holder.label.setTextColor(highlightColor);
                holder.icon.setColorFilter(highlightColor);
            } else {
                holder.label.setTextColor(textColor);

                // Custom ids 0 and 9 keep their icon's own colors when off; other toggle icons are
                // tinted with the text color.
                if (item.getCustomId() == 0 ||
                        item.getCustomId() == 9) {
                    holder.icon.clearColorFilter();
                } else {
                    holder.icon.setColorFilter(textColor);
                }
            }
        } else if (item.getType() == 3) {
            // URI icons load through Glide at iconSize, with the question drawable on error; the
            // color filter is cleared so the picture keeps its colors.
            com.bumptech.glide.request.BaseRequestOptions info = com.bumptech.glide.Glide.with(context).load(item.getIconUri());
            ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) info.override(iconSize, iconSize)).error(R.drawable.question)).into(holder.icon);
            holder.label.setText(item.getLabel());
            holder.label.setTextColor(textColor);
            holder.icon.clearColorFilter();
        } else if (item.isAddItem()) {
            // The add slot is checked only after types 2 and 3. It shows the plus icon and the add
            // text in edit mode; otherwise it is blank.
            if (showAddButton) {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(ScreenLockUtils.getAppContext(),R.drawable.plus_white));
                holder.label.setText(ActionTextHelper.getAddActionText(ScreenLockUtils.getAppContext()));
                holder.label.setTextColor(textColor);
                holder.icon.setColorFilter(textColor);
            } else {
                holder.icon.setImageDrawable(null);
                holder.label.setText("");
            }
        } else if (item.getType() == 1) {
            // Type 1 uses the item's drawable when it has no icon URI, and otherwise loads the URI
            // through Glide like type 3.
            Uri iconUri = item.getIconUri();
            if (iconUri == null) {
                holder.icon.setImageDrawable(item.getIcon());
            } else {
                com.bumptech.glide.request.BaseRequestOptions info = com.bumptech.glide.Glide.with(context).load(iconUri);
                ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) info.override(iconSize, iconSize)).error(R.drawable.question)).into(holder.icon);
            }
            holder.label.setText(item.getLabel());
            holder.label.setTextColor(textColor);
            holder.icon.clearColorFilter();
        } else {
            holder.icon.setImageDrawable(item.getIcon());
            holder.label.setText(item.getLabel());
            holder.label.setTextColor(textColor);
            holder.icon.clearColorFilter();
        }

        // Delete buttons appear only in edit mode and never on the add slot.
        if (showAddButton && !item.isAddItem()) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(v -> onDeleteClick(holder, position, v));
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Outside edit mode the blank add slot ignores taps; every other cell reports its bound
        // position and item to the listener.
        if (!showAddButton && item.isAddItem()) {
            holder.container.setOnClickListener(null);
        } else {
            holder.container.setOnClickListener(v -> dispatchItemClick(position, item, v));
        }

        ViewGroup.LayoutParams param = holder.label.getLayoutParams();
        // Hidden labels stay INVISIBLE rather than GONE and keep the small text height, so cells
        // keep their layout.
        if (showNames) {
            holder.label.setVisibility(View.VISIBLE);
            param.height = textHeight;
        } else {
            param.height = textHiddenHeight;
            holder.label.setVisibility(View.INVISIBLE);
        }
        holder.label.setLayoutParams(param);

        // The background is cleared when the cell is not dragging, so a recycled holder does not
        // keep the drag fill.
        int dragState = holder.getDragStateFlags();
        // highlight the item while it is being dragged
        if ((dragState & 1) != 0) {
            holder.container.setBackgroundColor(backgroundColor);
        } else {
            holder.container.setBackground(null);
        }
    }

    @Override
    public boolean onCheckCanStartDrag(BoomMenuViewHolder holder, int position, int x, int y) {
        // Any point of a cell can start a drag.
        return true;
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // A full redraw rebinds every cell, so click and delete listeners capture the positions
        // items have after the drop.
        notifyDataSetChanged();
    }

    @Override
    public BoomMenuViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.griditem_draggable_boom_menu, parent, false);
        return new BoomMenuViewHolder(itemView);
    }

    @Override
    public void onItemDragStarted(int startPosition) {
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(BoomMenuViewHolder holder, int i) {
        // Dragging is allowed over 0 to columns-1, which covers every shown cell.
        return new ItemDraggableRange(0, store.getColumns() - 1);
    }

    public void setItem(int position, BoomMenuItem item) {
        // The store reindexes the whole list, so every cell is redrawn.
        store.setItem(position, item);

        notifyDataSetChanged();
    }

    /**
     * Recomputes the colors with the same rules as the constructor. It does not redraw, so callers
     * must refresh the grid to show the new theme.
     */
    public void setTheme(String themeName, int themeColor) {
        this.themeName = themeName;
        this.themeColor = themeColor;

        if (themeName.equalsIgnoreCase("THEME_CUSTOM")) {
            this.backgroundColor = themeColor;

            // For auto color.
            if (Build.VERSION.SDK_INT >= 24) {
                this.textColor = ThemeColors.getTextTint(backgroundColor);
            }
        } else {
            this.backgroundColor = themeHelper.resolvePrimary(context, this.themeName, this.themeColor);
            this.textColor = themeHelper.resolvePrimaryText(context, this.themeName, this.themeColor);
        }
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    public void setShowNames(boolean showNames) {
        // The grid is redrawn only when the value actually changes.
        if (this.showNames != showNames) {
            this.showNames = showNames;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(BoomMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition)
            return;
        // A move shifts the items in between. For example, A B C D moved from 0 to 3 gives B C D
        // A, which a single move notification describes. A swap changes two positions, so it needs
        // a full redraw.
        if (sortMode == 0) {
            store.moveItem(fromPosition, toPosition);
            this.notifyItemMoved(fromPosition, toPosition);
        } else {
            store.swapItems(fromPosition, toPosition);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public int getItemCount() {
        // The count is the column count, not the list size; getItem makes a fresh unsaved item for
        // indexes past the stored list.
        return store.getColumns();
    }

    @Override
    public long getItemId(int i) {
        return store.getItem(i).getTime();
    }

    @Override
    public int getItemViewType(int i) {
        // Each position gets its own view type, so a holder is never reused for a different
        // position.
        return i;
    }
}
