/*
 * Source of IconInfo entries, looked up by source and enabled flag, by integer key or by tag; it
 * also creates new icon requests.
 */
package com.welsaro.base.icon;

import android.content.Context;

import java.util.ArrayList;

public interface IconProvider {

    IconRequestBuilder newRequest();

    ArrayList<IconInfo> getIconInfos(Context context, int source, boolean isEnable);

    IconInfo getIconInfo(Context context, int key);

    IconInfo findIconInfo(String tag);

}
