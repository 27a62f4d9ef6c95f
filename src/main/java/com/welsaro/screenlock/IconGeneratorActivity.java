/*
 * Lets the user build a circular icon and saves it as a PNG under a newly reserved key, which is
 * returned to the caller. onCreate reads the type extra before calling initCircleIconPreview,
 * because the oval preview, stroke seek bar and two colour swatches are only built when type is 7.
 * The seek bar sets strokeWidth, and the two preset colour dialogs set strokeColor and fillColor
 * through onColorSelected. saveIcon reads those same three fields to redraw the oval at iconSize,
 * writes the file, appends the key to the stored icon set and finishes with RESULT_OK.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jaredrummler.android.colorpicker.ColorShape;
import com.welsaro.base.AndroidUtils;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("Registered")
public class IconGeneratorActivity extends BaseActivity implements ColorPickerDialogListener
{
    private static final String TAG = IconGeneratorActivity.class.getSimpleName();

    private static final int DEFAULT_STROKE_COLOR = Color.parseColor("#00bcd4");
    private static final int TRANSPARENT_COLOR = Color.parseColor("#00000000");

    private GradientDrawable previewDrawable;
    private int strokeColor = DEFAULT_STROKE_COLOR;
    private int fillColor = TRANSPARENT_COLOR;
    /**
     * Stroke width in dp. The seek bar stores it in tenths, so 4.5 is progress 45, and the maximum
     * of 240 allows 24 dp.
     */
    private float strokeWidth = 4.5f;

    private ImageView color1View;
    private ImageView color2View;

    private int type;
    private int iconSize;
    private int color1;
    private int color2;

    /**
     * The dialog id, 0 for the stroke and 1 for the fill, comes back in onColorSelected to tell
     * the two pickers apart. commitAllowingStateLoss lets the dialog be added even after the
     * activity state has been saved.
     */
    private void showColorPicker(int id, int currentColor) {
        ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                .setDialogType(ColorPickerDialog.TYPE_PRESETS)
                .setDialogId(id)
                .setSelectedButtonText(android.R.string.ok)
                .setColorShape(ColorShape.CIRCLE)
                .setPresets(ColorPickerDialog.MATERIAL_COLORS)
                .setAllowPresets(true)
                .setShowAlphaSlider(false)
                .setAllowCustom(true)
                .setShowColorShades(true)
                .setColor(currentColor)
                .create();

        getFragmentManager().beginTransaction().add(dialog, "ColorPickerDialog " + id).commitAllowingStateLoss();
    }

    /**
     * Starts IconGeneratorVariantActivity for a result with the icon type in the "type" extra and
     * a fade transition. A null activity does nothing.
     */
    public static void start(Activity activity, int requestCode, int type) {
        if (activity == null) return;
        Intent intent = new Intent(activity, IconGeneratorVariantActivity.class);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private final SeekBar.OnSeekBarChangeListener strokeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Converts the progress back to dp, so progress 45 gives 4.5. The preview stroke is
            // recomputed in pixels on every change, but only for the circle type, which is the
            // only type with a preview.
            strokeWidth = progress / 10f;

            if (type == 7) {
                // preview
                previewDrawable.setStroke((int) AndroidUtils.dpToPx(strokeWidth), strokeColor);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    /**
     * Records the colour and shows it as a swatch. The view is looked up here, so color1View is
     * only set once this has run, and onColorSelected relies on it.
     */
    private void setColor1(int color) {
        color1 = color;
        color1View = findViewById(R.id.color_1);
        color1View.setVisibility(View.VISIBLE);
        Drawable drawable = new ColorDrawable(color1);
        color1View.setImageDrawable(drawable);
        color1View.setOnClickListener(color1ClickListener);
    }

    private void setColor2(int color) {
        color2 = color;
        color2View = findViewById(R.id.color_2);
        color2View.setVisibility(View.VISIBLE);
        Drawable drawable = new ColorDrawable(color2);
        color2View.setImageDrawable(drawable);
        color2View.setOnClickListener(color2ClickListener);
    }

    /**
     * Only type 7 builds anything. For other types previewDrawable stays null and no swatches are
     * shown.
     */
    private void initCircleIconPreview() {
        if (type == 7) {
            previewDrawable = new GradientDrawable();
            previewDrawable.setColor(fillColor);
            previewDrawable.setShape(GradientDrawable.OVAL);
            previewDrawable.setStroke((int) AndroidUtils.dpToPx(strokeWidth), strokeColor);
            ImageView iconView = findViewById(R.id.icon_preview);
            iconView.setImageDrawable(previewDrawable);

            SeekBar seekBar = findViewById(R.id.stroke_seek_bar);
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setMax(240);
            seekBar.setOnSeekBarChangeListener(strokeSeekBarListener);
            // The listener is attached before the progress is set, so this call can re-enter
            // onProgressChanged, which recomputes the same strokeWidth, here 4.5 from progress 45.
            seekBar.setProgress((int) (strokeWidth * 10));

            findViewById(R.id.color_pattern).setVisibility(View.VISIBLE);
            // The swatches start with the same defaults as strokeColor and fillColor, so the
            // picker and the preview agree at the start.
            setColor1(DEFAULT_STROKE_COLOR);
            setColor2(TRANSPARENT_COLOR);
        }
    }

    private void onColor1Click(View v) {
        // Opens the picker with id 0, pre-selected on the current stroke colour.
        showColorPicker(0, strokeColor);
    }

    private final View.OnClickListener color1ClickListener = view -> onColor1Click(view);

    private void onColor2Click(View v) {
        // Opens the picker with id 1, pre-selected on the current fill colour.
        showColorPicker(1, fillColor);
    }

    private final View.OnClickListener color2ClickListener = view -> onColor2Click(view);

    private final View.OnClickListener noOpClickListener = view -> {};

    private void onCancelClick(View v) {
        // Cancelling returns RESULT_CANCELED without reserving a key or writing a file.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onFinishClick(View v) {
        saveIcon();
    }

    protected void saveIcon() {
        // The key is reserved first so that the file path, the icon set entry and the returned
        // extra all share the same id.
        int id = AppSettings.getInstance().nextIncrementKey();
        String userIconPath = ScreenLockUtils.getUserIconPath(ScreenLockUtils.getAppContext(), id);

        Rect bounds = previewDrawable.getBounds();
        // The ratio scales the on-screen preview to the bitmap. For example, preview bounds 200 px
        // wide and an iconSize of 300 give 1.5, so if dpToPx returns 9 for the stroke, the saved
        // stroke is (int) 13.5, which is 13 px.
        float density = (float) iconSize / bounds.width();

        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setShape(GradientDrawable.OVAL);
        // With bounds set to the full square bitmap, the oval is inscribed edge to edge.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.setStroke((int) (AndroidUtils.dpToPx(strokeWidth) * density), strokeColor);

        drawable.draw(canvas);

        try {
            FileOutputStream out = new FileOutputStream(userIconPath);
            // Marking the bitmap as having alpha keeps a transparent fill transparent in the PNG.
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.setHasAlpha(true);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bitmap.recycle();
        } catch (IOException e) {
            Logger.logDebug(TAG, "fail to create bitmap file");
            e.printStackTrace();
        }

        // The icon set is stored as a comma-joined list, and a null result is treated as empty.
        // For example, [3, 7] plus a new key 12 is stored as "3,7,12".
        ArrayList<Integer> hiddenItemIds = AndroidUtils.getIconSet(ScreenLockUtils.getAppContext());
        if (hiddenItemIds == null) {
            hiddenItemIds = new ArrayList<>();
        }
        hiddenItemIds.add(id);
        AppSettings.getInstance().setIconSet(TextUtils.join(",", hiddenItemIds));

        Intent intent = new Intent();
        // The caller reads the new icon's key from the "key" extra.
        intent.putExtra("key", id);
        setResult(Activity.RESULT_OK, intent);

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected String getScreenName() {
        // Only type 7 has a screen name; every other type reports "Undefined".
        switch (type) {
            case 7:
                return "CircleIcon";
        }
        return "Undefined";
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // The colour dialog can deliver its callback after the activity is destroyed; in that case
        // the colour is ignored.
        if (isDestroyedFlag()) {
            return;
        }

        // Id 0 updates the stroke swatch and id 1 the fill swatch for any type, but the preview
        // and the saved colours change only for type 7. Any other id is ignored.
        switch (dialogId) {
            case 0:
                color1 = color;
                color1View.setImageDrawable(new ColorDrawable(color1));
                if (type == 7) {
                    strokeColor = color1;
                    previewDrawable.setStroke((int) AndroidUtils.dpToPx(strokeWidth), strokeColor);
                }
                break;
            case 1:
                color2 = color;
                color2View.setImageDrawable(new ColorDrawable(color2));
                if (type == 7) {
                    fillColor = color;
                    previewDrawable.setColor(fillColor);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without a "type" extra the activity defaults to the circle type 7.
        type = getIntent().getIntExtra("type", 7);

        Resources res = getResources();
        // The icon size is the launcher icon size in pixels scaled by a percentage. For example,
        // 192 × 75 / 100 = 144; multiplying before dividing limits truncation.
        iconSize = res.getDimensionPixelSize(R.dimen.launcher_icon_size) * res.getInteger(R.integer.icon_max_size) / 100;

        // The layout must be set before the findViewById calls below and the ones in
        // initCircleIconPreview.
        setContentView(R.layout.activity_icon_generator);

        findViewById(R.id.cancel).setOnClickListener(view -> onCancelClick(view));
        findViewById(R.id.finish).setOnClickListener(view -> onFinishClick(view));

        initCircleIconPreview();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
