/*
 * Shows a fixed list of BoomMenuPage views in a ViewPager, using each page's own view as the page
 * key. The pages are built once and reused, and the adapter only adds their views to the container
 * or removes them.
 */
package com.welsaro.screenlock.boommenu;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class MenuPagerAdapter extends PagerAdapter {

    private final ArrayList<BoomMenuPage> pages;

    public MenuPagerAdapter(ArrayList<BoomMenuPage> pages) {
        super();
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ViewGroup) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ViewGroup page = pages.get(position).getPageView();
        // The indexOfChild check keeps a page view from being added twice when a position is
        // instantiated while its view is still attached.
        if (container.indexOfChild(page) == -1)
            container.addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
