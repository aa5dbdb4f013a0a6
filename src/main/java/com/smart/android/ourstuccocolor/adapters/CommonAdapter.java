/*
 * Wraps each inflated row in a FrameLayout that also holds a 20 dp delete mark at its top end.
 * getView builds that wrapper only when no recycled view is given, keeps a ViewHolder in its tag,
 * sets the mark's visibility and then calls convert. ViewHolder caches lookups per id, so
 * rebinding a recycled row does not search its view tree again.
 */
package com.smart.android.ourstuccocolor.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.smart.android.ourstuccocolor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器：子类只需实现 convert 绑定每一项；删除状态时每项右上角显示删除标记
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context context;
    private final int layoutId;
    /**
     * Never null, because setData replaces null with an empty list.
     */
    private List<T> mData = new ArrayList<>();
    private boolean isShowDelete = false;

    public CommonAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setData(List<T> list) {
        // The given list is kept by reference, so later changes to it appear after the next
        // notifyDataSetChanged.
        mData = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    /**
     * Redraws the visible rows so the mark appears or disappears at once.
     */
    public void setIsShowDelete(boolean isShowDelete) {
        this.isShowDelete = isShowDelete;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            FrameLayout root = new FrameLayout(context);
            // Inflated with root as parent but not attached, so its layout params suit the
            // FrameLayout. It is added before the mark so the mark draws on top.
            root.addView(LayoutInflater.from(context).inflate(layoutId, root, false));

            ImageView deleteMark = new ImageView(context);
            deleteMark.setImageResource(R.mipmap.item_del);
            // 20 dp converted to pixels for the screen density.
            int size = ConvertUtils.dp2px(20);
            root.addView(deleteMark, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));

            holder = new ViewHolder(root, deleteMark);
            // The holder lives in the root's tag; recycled views are expected to be roots built by
            // this method.
            root.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled row keeps the visibility from its previous use.
        holder.deleteMark.setVisibility(isShowDelete ? View.VISIBLE : View.GONE);
        convert(holder, getItem(position), position);

        return holder.itemView;
    }

    public abstract void convert(ViewHolder holder, T item, int position);

    public static class ViewHolder {
        /**
         * Caches views by id. A lookup that found nothing stores null, which reads as a miss, so
         * that id is searched again next time.
         */
        private final SparseArray<View> views = new SparseArray<>();
        private final View itemView;
        private final View deleteMark;

        ViewHolder(View itemView, View deleteMark) {
            this.itemView = itemView;
            this.deleteMark = deleteMark;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            // Unchecked cast: if the caller expects the wrong view type, a ClassCastException is
            // thrown at the call site.
            return (V) view;
        }

        /**
         * Returns the holder so calls can be chained.
         */
        public ViewHolder setText(int viewId, String text) {
            TextView textView = getView(viewId);
            textView.setText(text);
            return this;
        }
    }
}
