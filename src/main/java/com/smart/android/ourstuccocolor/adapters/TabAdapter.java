/*
 * Serves a fixed list of prebuilt page views to a ViewPager. instantiateItem adds the page at that
 * index to the container and returns the view itself as the key. isViewFromObject matches by
 * identity, and destroyItem removes the page again.
 */
package com.smart.android.ourstuccocolor.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * ViewPager 的页面适配器，每页一个 View
 */
public class TabAdapter extends PagerAdapter {
    /**
     * Pages are reused, not recreated. A page must have no parent when the pager adds it, since
     * addView throws for a view that already has one.
     */
    private final List<View> pages;

    public TabAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
