/*
 * Mutable, Parcelable description of one icon or shortcut entry. It holds identity (key, order,
 * source and shortcut type) and drawing data (resource id, paths, scale, alpha, animation and
 * paired extra arrays). It also holds hiding and visibility flags, weather text fields and launch
 * target fields. The constructors set key and a source type. writeToParcel and the private Parcel
 * constructor must agree field for field. clone builds a new instance by copying each field.
 */
package com.welsaro.base.icon;

import android.os.Parcel;
import android.os.Parcelable;

public class IconInfo implements Parcelable {
    /**
     * Required by the Parcelable contract. createFromParcel delegates to the private constructor,
     * which reads fields in writeToParcel order.
     */
    public static final Creator<IconInfo> CREATOR = new Creator<IconInfo>() {
        @Override
        public IconInfo createFromParcel(Parcel in) {
            return new IconInfo(in);
        }

        @Override
        public IconInfo[] newArray(int size) {
            return new IconInfo[size];
        }
    };
    public int shortcutType = 1;
    /**
     * 0 by default, 1 from the key-and-order constructors and 5 from the path constructor.
     */
    public int sourceType = 0;
    public int order = 0;
    public int key = -1;
    public int iconResId = -1;
    public String iconPath = "";
    public boolean isNew = false;
    public boolean isAnimatable = false;
    public boolean isReward = false;
    public float scale = 100f;
    public int alpha = 152;
    public boolean autoHideInFullscreenMode = false;
    public boolean autoHideOnLock = false;
    public boolean autoHideInApps = false;
    public boolean isVisible = false;
    public boolean isAutoReturnDisabled = true;
    public boolean foregroundService = false;
    public boolean isCentigrade = true;
    public String currentTempC = "0";
    public String minTempC = "0";
    public String maxTempC = "0";
    public String weatherCode = "0";
    public String area = "";
    public String conditionDescription = "";
    public int lockMethod = 0;
    public String shortcutName = "";
    public int customType = -1;
    public int customId = -1;
    public String pkgName = "";
    public String actName = "";
    /**
     * Paired arrays. The parcel format stores each one with a leading count and reads null or
     * empty back as null.
     */
    public int[] extraIds;
    public int[] extraValues;
    /**
     * Has no initializer, unlike the other strings. It stays null unless the path constructor,
     * clone or unparcelling sets it.
     */
    public String firebasePath;

    // Field order must match writeToParcel.
    private IconInfo(Parcel in) {
        sourceType = in.readInt();
        shortcutType = in.readInt();
        key = in.readInt();
        iconResId = in.readInt();
        firebasePath = in.readString();
        order = in.readInt();
        alpha = in.readInt();
        scale = in.readFloat();
        iconPath = in.readString();
        // Ten flags travel as one boolean array. The indices must mirror writeToParcel, and
        // readBooleanArray needs an array of the same length as the one written.
        boolean[] array = new boolean[10];
        in.readBooleanArray(array);
        autoHideInFullscreenMode = array[0];
        isNew = array[1];
        isCentigrade = array[2];
        isAutoReturnDisabled = array[3];
        autoHideInApps = array[4];
        foregroundService = array[5];
        isAnimatable = array[6];
        isReward = array[7];
        isVisible = array[8];
        autoHideOnLock = array[9];

        // A count of 0 means the writer had null or an empty array, so both come back as null.
        // Example: extraIds {3, 7} is written as 2 followed by the array, then read back into a
        // new int[2].
        int size = in.readInt();
        if (size <= 0) {
            extraIds = null;
        } else {
            extraIds = new int[size];
            // readIntArray also reads the length prefix that writeIntArray stored, and expects it
            // to equal the preallocated size.
            in.readIntArray(extraIds);
        }

        size = in.readInt();
        if (size <= 0) {
            extraValues = null;
        } else {
            extraValues = new int[size];
            in.readIntArray(extraValues);
        }

        // Any of these strings can come back null if the writer held null, since writeString
        // accepts null.
        currentTempC = in.readString();
        minTempC = in.readString();
        maxTempC = in.readString();
        weatherCode = in.readString();
        area = in.readString();
        conditionDescription = in.readString();
        shortcutName = in.readString();
        lockMethod = in.readInt();
        customId = in.readInt();
        customType = in.readInt();
        pkgName = in.readString();
        actName = in.readString();
    }

    /**
     * Leaves every other field at its declared default, including sourceType 0.
     */
    public IconInfo(int key) {
        this.key = key;
    }

    /**
     * This constructor and the two resource-id constructors set sourceType 1; the path constructor
     * uses 5.
     */
    public IconInfo(int key, int order) {
        this.key = key;
        this.sourceType = 1;
        this.order = order;
    }

    public IconInfo(int key, int order, String firebasePath) {
        this.key = key;
        this.sourceType = 5;
        this.order = order;
        this.firebasePath = firebasePath;
    }

    public IconInfo(int key, int order, int iconResId) {
        this.key = key;
        this.sourceType = 1;
        this.order = order;
        this.iconResId = iconResId;
    }

    /**
     * Marks the icon as animatable. Both arrays are stored by reference, so later changes by the
     * caller show through.
     */
    public IconInfo(int key, int order, int iconResId, int[] extraIds, int[] extraValues) {
        this.key = key;
        this.sourceType = 1;
        this.order = order;
        this.iconResId = iconResId;
        this.isAnimatable = true;
        this.isReward = false;
        this.extraIds = extraIds;
        this.extraValues = extraValues;
    }

    /**
     * Object.clone is called and its result discarded. IconInfo does not implement Cloneable, so
     * that call throws CloneNotSupportedException, which is swallowed. The copy instead starts
     * from IconInfo(key) and copies every field. The two int arrays are shared, not duplicated.
     */
    public IconInfo clone() {
        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
        }
        IconInfo copy = new IconInfo(this.key);
        copy.shortcutType = this.shortcutType;
        copy.sourceType = this.sourceType;
        copy.order = this.order;
        copy.scale = this.scale;
        copy.alpha = this.alpha;
        copy.iconResId = this.iconResId;
        copy.firebasePath = this.firebasePath;
        copy.autoHideInFullscreenMode = this.autoHideInFullscreenMode;
        copy.autoHideOnLock = this.autoHideOnLock;
        copy.autoHideInApps = this.autoHideInApps;
        copy.isVisible = this.isVisible;
        copy.isAutoReturnDisabled = this.isAutoReturnDisabled;
        copy.foregroundService = this.foregroundService;
        copy.iconPath = this.iconPath;
        copy.isNew = this.isNew;
        copy.isAnimatable = this.isAnimatable;
        copy.isReward = this.isReward;
        copy.extraIds = extraIds;
        copy.extraValues = extraValues;
        copy.isCentigrade = this.isCentigrade;
        copy.currentTempC = this.currentTempC;
        copy.minTempC = this.minTempC;
        copy.maxTempC = this.maxTempC;
        copy.weatherCode = this.weatherCode;
        copy.area = this.area;
        copy.conditionDescription = this.conditionDescription;
        copy.shortcutName = this.shortcutName;
        copy.lockMethod = this.lockMethod;
        copy.customId = this.customId;
        copy.customType = this.customType;
        copy.pkgName = this.pkgName;
        copy.actName = this.actName;
        return copy;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getKey() {
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String result = "";
        result += "mSourceType: " + sourceType + "\n";
        result += "mShortcutType: " + shortcutType + "\n";
        result += "mKey: " + key + "\n";
        result += "mIconResId: " + iconResId + "\n";
        result += "mFirebasePath: " + firebasePath + "\n";
        result += "mOrder: " + order + "\n";
        result += "mAlpha: " + alpha + "\n";
        result += "mScale: " + scale + "\n";
        result += "mAutoHideInFullscreenMode: " + autoHideInFullscreenMode + "\n";
        result += "mAutoHideInApps: " + autoHideInApps + "\n";
        result += "mIconPath: " + iconPath + "\n";
        result += "mIsNew: " + isNew + "\n";
        result += "mIsAnimatable: " + isAnimatable + "\n";
        result += "mIsReward: " + isReward + "\n";
        result += "mIsAutoReturnDisabled: " + isAutoReturnDisabled + "\n";
        result += "mForegroundService: " + foregroundService + "\n";
        result += "mIsCentigrade: " + isCentigrade + "\n";
        result += "mCurrentTemp_C: " + currentTempC + "\n";
        result += "mMinTemp_C: " + minTempC + "\n";
        result += "mMaxTemp_C: " + maxTempC + "\n";
        result += "mWeatherCode: " + weatherCode + "\n";
        result += "mArea: " + area + "\n";
        result += "mConditionDescription: " + conditionDescription + "\n";
        result += "mShortcutName: " + shortcutName + "\n";
        result += "mLockMethod: " + lockMethod + "\n";
        result += "mCustomId: " + customId + "\n";
        result += "mCustomType: " + customType + "\n";
        result += "mPkgName: " + pkgName + "\n";
        result += "mActName: " + actName + "\n";
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sourceType);
        dest.writeInt(shortcutType);
        dest.writeInt(key);
        dest.writeInt(iconResId);
        dest.writeString(firebasePath);
        dest.writeInt(order);
        dest.writeInt(alpha);
        dest.writeFloat(scale);
        dest.writeString(iconPath);
        // Flag indices 0 to 9 must match the reads in the Parcel constructor.
        boolean[] array = new boolean[10];
        array[0] = autoHideInFullscreenMode;
        array[1] = isNew;
        array[2] = isCentigrade;
        array[3] = isAutoReturnDisabled;
        array[4] = autoHideInApps;
        array[5] = foregroundService;
        array[6] = isAnimatable;
        array[7] = isReward;
        array[8] = isVisible;
        array[9] = autoHideOnLock;
        dest.writeBooleanArray(array);

        // Writes 0 for null or empty so the reader skips the array. Otherwise the length comes
        // first, and writeIntArray then adds its own length prefix.
        if (extraIds != null) {
            int size = extraIds.length;
            if (size <= 0) {
                dest.writeInt(0);
            } else {
                dest.writeInt(size);
                dest.writeIntArray(extraIds);
            }
        } else {
            dest.writeInt(0);
        }

        if (extraValues != null) {
            int size = extraValues.length;
            if (size <= 0) {
                dest.writeInt(0);
            } else {
                dest.writeInt(size);
                dest.writeIntArray(extraValues);
            }
        } else {
            dest.writeInt(0);
        }

        dest.writeString(currentTempC);
        dest.writeString(minTempC);
        dest.writeString(maxTempC);
        dest.writeString(weatherCode);
        dest.writeString(area);
        dest.writeString(conditionDescription);
        dest.writeString(shortcutName);
        // These three ints are read back in this order. Swapping two of them would silently
        // exchange values, because all are ints.
        dest.writeInt(lockMethod);
        dest.writeInt(customId);
        dest.writeInt(customType);
        dest.writeString(pkgName);
        dest.writeString(actName);
    }
}
