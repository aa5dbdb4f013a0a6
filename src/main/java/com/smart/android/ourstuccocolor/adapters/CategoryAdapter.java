/*
 * Lays all sections out in one run of positions. Each section takes one title slot plus its
 * adapter's count, in the order the sections were added. getCount, getItem and getView all walk
 * the sections and subtract each section's size until the position falls inside one. Title views
 * come from the subclass, and row views come from that section's own adapter.
 */
package com.smart.android.ourstuccocolor.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A sectioned list: each Category gives a title row followed by the rows of its own adapter.
 * getItem returns the Category for a title row and the section adapter's item otherwise.
 */
public abstract class CategoryAdapter extends BaseAdapter {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;

    private final List<Category> categories = new ArrayList<>();

    /**
     * Sections are appended after existing ones, so the order of calls sets the display order.
     */
    public void addCategory(JSONObject category, Adapter adapter) {
        categories.add(new Category(category, adapter));
    }

    protected abstract View getTitleView(JSONObject category, int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (Category category : categories) {
            // Each section counts one extra for its title, e.g. sections of 3 and 2 rows give 7.
            count += category.getAdapter().getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example with sections of 3 and 2 rows: 0 is the first Category and 1 to 3 are its rows 0
        // to 2. 4 drops to 0 and is the second Category, and 6 is its row 1. Positions past the
        // end return null.
        for (Category category : categories) {
            if (position == 0) {
                return category;
            }
            int size = category.getAdapter().getCount();
            if (position <= size) {
                return category.getAdapter().getItem(position - 1);
            }
            position -= size + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView recycle title views only into titles and row views only into
        // rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on getItem returning a Category only for title positions.
        return getItem(position) instanceof Category ? TYPE_TITLE : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = position;
        for (Category category : categories) {
            if (index == 0) {
                // The position passed to getTitleView is the flat list position, not the section
                // index.
                return getTitleView(category.getTitle(), position, convertView, parent);
            }
            int size = category.getAdapter().getCount();
            if (index <= size) {
                // Shifted by one to skip the title. Every section's rows share one view type, so a
                // section adapter may be handed a convertView made by another section's adapter.
                return category.getAdapter().getView(index - 1, convertView, parent);
            }
            index -= size + 1;
        }
        return null;
    }
}
