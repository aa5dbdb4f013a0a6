/*
 * Builds a TabHost whose tabs are keyed by tag. Each tag maps to a BaseFragment and to the tab's
 * widget index. A tab change records the tag in activeTabId and reloads that tab's fragment.
 * reloadActiveTab lets outside code refresh the current tab later. reload shows a "!" badge on the
 * device tab while Bluetooth needs calibration.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.bluetooth.BluetoothUtils;

import java.util.HashMap;

public class FragmentTabs extends BaseFragment {


    TabHost tabHost = null;
    private final String TAG_TAB_MEASURE = "measure";
    private final String TAG_TAB_MATCH = "match";
    private final String TAG_TAB_DEVICE = "device";
    /**
     * Stays null until a tab becomes active, and reloadActiveTab does nothing while it is null.
     */
    private String activeTabId = null;
    /**
     * Every tag that can become active needs an entry here, because onTabChanged and
     * reloadActiveTab use the lookup without a null check.
     */
    private HashMap<String, BaseFragment> fragmentsMap = new HashMap<>();//存放视图
    /**
     * Tag to tab index, stored as a string and parsed back in setTabBadge.
     */
    private HashMap<String, String> indicesMap = new HashMap<>();//存放索引


    @Override
    protected int layoutId() {
        return R.layout.fragment_tabs;
    }


    /**
     * Needs tabHost to be set up first. The indicator is inflated from tab_item with the given
     * title and icon. The index is read after addTab, so the third tab added is stored as "2".
     */
    private void addTab(String tag, int containerId, CharSequence title, int resId, BaseFragment fragment) {
        TabHost.TabSpec tab;

        tab = tabHost.newTabSpec(tag);
        tab.setContent(containerId);//内容
        View tabview = LayoutInflater.from(getMainActivity()).inflate(R.layout.tab_item, null);
        TextView tv = tabview.findViewById(R.id.title);
        tv.setText(title);
        ImageView iv = tabview.findViewById(R.id.icon);
        iv.setImageResource(resId);
        tab.setIndicator(tabview);//标题
        tabHost.addTab(tab);//添加进选项卡
        fragmentsMap.put(tag, fragment);//添加进Map

        int index = tabHost.getTabWidget().getTabCount() - 1;
        indicesMap.put(tag, Integer.toString(index));

    }


    /**
     * Unknown tags and missing indicator views are ignored. A null or empty badge hides the
     * container, and any other text is shown in it.
     */
    private void setTabBadge(String tag, String badge) {
        String index = indicesMap.get(tag);
        if (index != null) {
            int numberIndex = Integer.valueOf(index);
            View tabview = tabHost.getTabWidget().getChildAt(numberIndex);
            if (tabview != null) {
                ViewGroup badgeCo = tabview.findViewById(R.id.badge_cotainer);
                if (badge != null && badge.length() > 0) {
                    TextView tv = tabview.findViewById(R.id.badge);
                    tv.setText(badge);
                    badgeCo.setVisibility(View.VISIBLE);
                } else {
                    badgeCo.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * TabHost found by id must have setup() called before any tab is added. The final reload sets
     * the device badge once at start.
     */
    @Override
    protected void init() {
        tabHost = getView().findViewById(R.id.device_tabhost);
        tabHost.setup();

        // The measure tab, once added, is treated as active at start, without a tab change event.
        BaseFragment measure = fragmentsMap.get(TAG_TAB_MEASURE);
        if (measure != null) {
            activeTabId = TAG_TAB_MEASURE;
            measure.reload();
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                activeTabId = tabId;
                BaseFragment fragment = fragmentsMap.get(tabId);
                fragment.reload();
            }
        });
        reload();
    }

    @Override
    public void reload() {
        // A "!" badge while calibration is needed, and no badge otherwise.
        setTabBadge(TAG_TAB_DEVICE, BluetoothUtils.getInstance().needsCalibration() ? "!" : null);
    }

    public void reloadActiveTab() {
        if (activeTabId != null) {
            fragmentsMap.get(activeTabId).reload();
        }
    }

    interface FragmentTabsDelegate {

    }

}
