/*
 * Hosts the app's tabbed screen and routes page requests from its child pages into one fragment
 * container. Each tab index owns a root page in tabsInstance and a stack of pages opened over it
 * in tabFragments, and selectedTabIndex picks which stack the open, close and clear calls work on.
 * Opening a page pushes it onto that stack and adds it to the container. Closing one pops it and
 * everything above it, then shows or reloads what is left, or falls back to the tab's root page.
 * Both arrays must be filled in before any open or close call, since each reads them by the
 * selected index.
 */
package com.smart.android.ourstuccocolor;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.smart.android.ourstuccocolor.base.BaseFragment;
import com.smart.android.ourstuccocolor.base.BaseUpdateActivity;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.fragment.BluetoothFragment;
import com.smart.android.ourstuccocolor.fragment.ColorAnalyseFragment;
import com.smart.android.ourstuccocolor.fragment.ColorCardDetailFragment;
import com.smart.android.ourstuccocolor.fragment.ColorDetailFragment;
import com.smart.android.ourstuccocolor.fragment.CompareColorFragment;
import com.smart.android.ourstuccocolor.fragment.CoordinateColorFragment;
import com.smart.android.ourstuccocolor.fragment.HistoryFragment;
import com.smart.android.ourstuccocolor.fragment.ManualAutoColorFragment;
import com.smart.android.ourstuccocolor.fragment.ManualInputColorFragment;
import com.smart.android.ourstuccocolor.fragment.ManualPickPictureFragment;
import com.smart.android.ourstuccocolor.fragment.MeasureFragment;
import com.smart.android.ourstuccocolor.fragment.MoreFragment;
import com.smart.android.ourstuccocolor.fragment.OrderColouredFragment;
import com.smart.android.ourstuccocolor.fragment.OrderDetailFragment;
import com.smart.android.ourstuccocolor.fragment.OrderListFragment;
import com.smart.android.ourstuccocolor.fragment.PaletteDetailFragment;
import com.smart.android.ourstuccocolor.fragment.PaletteFragment;
import com.smart.android.ourstuccocolor.fragment.QCModelFragment;
import com.smart.android.ourstuccocolor.fragment.ScanColorDetailFragment;
import com.smart.android.ourstuccocolor.fragment.ShopPromotionDetailFragment;
import com.smart.android.ourstuccocolor.fragment.ShopPromotionFragment;
import com.smart.android.ourstuccocolor.fragment.UserInfoFragment;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ToastUtility;

import java.util.List;

/**
 * Implements the child pages' delegate interfaces, so pages that hold it as their delegate can ask
 * it to open and close other pages.
 */
public class MainFragmeneDelegate extends BaseUpdateActivity implements
        ColorCardDetailFragment.ColorCardDetailFragmentDelegate,
        ColorDetailFragment.ColorDetailFragmentDelegate,
        MeasureFragment.MeasureFragmentDelegate,
        ScanColorDetailFragment.ScanColorDetailFragmentDelegate,
        BluetoothFragment.BluetoothFragmentDelegate,
        PaletteDetailFragment.ColorPaletteDetailFragmentDelegate,
        PaletteFragment.ColorPaletteFragmentDelegate,
        OrderListFragment.OrderListFragmentDelegate,
        CoordinateColorFragment.CoordinateColorFragmentDelegate,
        HistoryFragment.HistoryFragmentDelegate,
        OrderDetailFragment.OrderDetailFragmentDelegate,
        ManualInputColorFragment.ManualInputColorFragmentDelegate,
        ManualAutoColorFragment.ManualInputAutoFragmentDelegate,
        ManualPickPictureFragment.ManualPickPictureFragmentDelegate,
        ShopPromotionFragment.ShopPromotionFragmentDelegate,
        MoreFragment.MoreFragmentDelegate {

    // 当前切换到的Tab序号
    public int selectedTabIndex = 2;
    // 底部tab标签
    public RadioGroup mRadioGroup;
    /**
     * Root page of each tab, indexed like selectedTabIndex (0 to 4); once a tab's stack is
     * emptied, closeModalFragment shows or reloads the root stored here.
     */
    public Fragment[] tabsInstance;
    /**
     * One list of stacked pages per tab index, bottom first; the last element is treated as the
     * visible page, and popping matches pages by class, not by identity.
     */
    public List<List<Fragment>> tabFragments;
    //顶部提示信息
    public TextView mBluetoothTextView;
    //仪器按钮
    public RelativeLayout mBluetoothButton;
    //应用需要重启
    protected boolean isDealloActivity;
    //是否是滑动切换标签
    protected boolean isStartClearRadio = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**************************************
     * 用户信息
     *******************************************************/
    public void openUserInfoFragment() {
        // Every open method here except openInputColorFragment works the same way: build a fresh
        // page, pass any arguments through setArgs, and push it onto the selected tab's stack with
        // showModalFragment.
        UserInfoFragment fragment = new UserInfoFragment();
        showModalFragment(fragment);
    }

    /**************************************
     * 商城
     *******************************************************/
    @Override
    public void openShopPromotionFragment() {
        // 商城
        ShopPromotionFragment fragment = new ShopPromotionFragment();
        showModalFragment(fragment);
    }

    public void openPromotionDetailFragment(JSONObject jsonObject) {
        // 商城
        ShopPromotionDetailFragment fragment = new ShopPromotionDetailFragment();
        fragment.setArgs(jsonObject);
        showModalFragment(fragment);
    }

    /*****************************************
     * 搜索内容
     ********************************************************/
    public void openPaletteDetailFragment(String searchKeyWords) {
        // 界面打开
        PaletteDetailFragment fragment = new PaletteDetailFragment();
        fragment.setArgs(searchKeyWords);
        showModalFragment(fragment);
    }

    /********************************************************
     * 扫描界面
     *******************************************************/
    @Override
    public void openScanColorFragment(ColorCard colorCard) {
        // 打开扫描之后的色卡详细信息
        ScanColorDetailFragment fragment = new ScanColorDetailFragment();
        fragment.setArgs(colorCard);
        showModalFragment(fragment);
    }

    /********************************************************
     * 色卡详细信息
     *******************************************************/
    public void openColorCardDetail(String cardType, String cardNum, int position) {
        ColorCardDetailFragment fragment = new ColorCardDetailFragment();
        fragment.setArgs(cardType, cardNum, position);
        showModalFragment(fragment);
    }

    @Override
    public void openColorDetail(ColorCard colorCard) {
        // 界面打开
        ColorDetailFragment fragment = new ColorDetailFragment();
        fragment.setArgs(colorCard);
        showModalFragment(fragment);
    }

    @Override
    public void openMeasureFragment(ColorCard colorCard) {
        MeasureFragment fragment = new MeasureFragment();
        fragment.setArgs(colorCard);
        showModalFragment(fragment);
    }

    @Override
    public void openQCModelFragment(ColorCard colorCard) {
        // 打开QC模式
        QCModelFragment fragment = new QCModelFragment();
        fragment.setArgs(colorCard);
        showModalFragment(fragment);
    }

    @Override
    public void openInputColorFragment(LAB lab) {
        // 输入色值
        isStartClearRadio = true;
        // Each call puts a new input page in tab 0's root slot, replacing the earlier one, and
        // colorHadChanged loads the given LAB value into it before it is shown.
        tabsInstance[0] = new ManualInputColorFragment();
        ((ManualInputColorFragment) tabsInstance[0]).colorHadChanged(lab);
        // Runs while selectedTabIndex still names the tab being left, so it empties that tab's
        // stack, not tab 0's; for example, if it is called from tab 3 with two stacked pages, both
        // are dismissed and tab 3's list is left empty.
        clearTabFragment();
        selectedTabIndex = 0;
        setFragment(tabsInstance[0]);
        RadioButton radioButton = findViewById(R.id.input_rb);
        radioButton.setChecked(true);
        mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
        isStartClearRadio = false;
    }

    @Override
    public void openCoordinateColorFragment(ColorCard colorCard) {
        CoordinateColorFragment fragment = new CoordinateColorFragment();
        fragment.setArgs(colorCard);
        showModalFragment(fragment);
    }

    /********************************
     * 打开订单fragment
     *************************************************/
    public void openOrderFragment() {
        OrderListFragment fragment = new OrderListFragment();
        showModalFragment(fragment);
    }

    public void openOrderDetailFragment(JSONObject orderObject) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        fragment.setArgs(orderObject);
        showModalFragment(fragment);
    }

    @Override
    public void openColorAnalyseFragment(ColorCard colorCard) {
        ColorAnalyseFragment fragment = new ColorAnalyseFragment();
        fragment.setArgs(colorCard);
        showModalFragment(fragment);
    }

    public void openManualAutoColorFragment(String plateNumber) {
        ManualAutoColorFragment fragment = new ManualAutoColorFragment();
        fragment.setArgs(plateNumber);
        showModalFragment(fragment);
    }

    public void openManualPickPictureFragment(String barcode) {
        ManualPickPictureFragment fragment = new ManualPickPictureFragment();
        fragment.setArgs(barcode);
        showModalFragment(fragment);
    }

    public void openOrderColouredFragment(List<JSONObject> list, String tableNumber) {
        OrderColouredFragment fragment = new OrderColouredFragment();
        fragment.setArgs(list, tableNumber);
        showModalFragment(fragment);
    }

    /*****************************************************
     * 最近查询
     ********************************************************/
    @Override
    public void openHistoryFragment() {
        HistoryFragment fragment = new HistoryFragment();
        showModalFragment(fragment);
    }

    public void openCompareColorFragment(int flag) {
        CompareColorFragment fragment = new CompareColorFragment();
        fragment.setArgs(flag);
        showModalFragment(fragment);
    }

    /**
     * Maps a tab index to its bottom radio button and checks it: 0 input, 1 color, 3 palette, 4
     * more. Index 2 has no button here, so it clicks the instrument button and returns. Any other
     * index only clears the check. Clearing first means that checking the same button again still
     * counts as a change for the group.
     */
    public void setSelectedTab(int index) {
        if (isDealloActivity) {
            AppUtils.relaunchApp();
        }
        // The flag is raised before clearCheck, and this method does not lower it.
        isStartClearRadio = true;
        mRadioGroup.clearCheck();
        int checkId;
        switch (index) {
            case 0:
                checkId = R.id.input_rb;
                break;
            case 1:
                checkId = R.id.color_rb;
                break;
            case 2:
                mBluetoothButton.performClick();
                return;
            case 3:
                checkId = R.id.palette_rb;
                break;
            case 4:
                checkId = R.id.more_rb;
                break;
            default:
                return;
        }
        RadioButton radioButton = findViewById(checkId);
        radioButton.setChecked(true);
    }

    /**
     * Swaps the container's content for a tab root page and records the swap on the back stack,
     * tagged with the page's class name. A destroyed fragment manager makes this a no-op,
     * commitAllowingStateLoss lets it run even after state has been saved, and any exception
     * becomes a short toast.
     */
    public void setFragment(Fragment fragment) {
        // 根据不同的tab打开不同的页面
        if (isDealloActivity) {
            AppUtils.relaunchApp();
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.isDestroyed()) {
                return;
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.content_frag, fragment, fragment.getClass().getName());
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            ToastUtility.showShort("打开标签页发生错误");
        }

    }

    /**
     * Pushes a page onto the selected tab's stack and adds it over the container's current
     * content. If the top of the stack has the same class, replace is used instead, which removes
     * everything in the container and leaves the list unchanged. closeModalFragment relies on this
     * branch to re-show the top page after a pop.
     */
    protected void showModalFragment(Fragment fragment) {
        // 打开一个 Fragment
        if (isDealloActivity) {
            AppUtils.relaunchApp();
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.isDestroyed()) {
                return;
            }
            FragmentTransaction transaction = fm.beginTransaction();
            // 先看是不是已经打开了一个Fragment了, 是这样的话, 替换那个Fragment
            List<Fragment> currentTabFragment = tabFragments.get(selectedTabIndex);
            if (currentTabFragment.size() > 0) {
                Fragment topFragment = currentTabFragment.get(currentTabFragment.size() - 1);
                if (topFragment.getClass().equals(fragment.getClass())) {
                    transaction.replace(R.id.content_frag, fragment, fragment.getClass().getName());
                } else {
                    tabFragments.get(selectedTabIndex).add(fragment);
                    transaction.add(R.id.content_frag, fragment, fragment.getClass().getName());
                }
            } else {
                tabFragments.get(selectedTabIndex).add(fragment);
                transaction.add(R.id.content_frag, fragment, fragment.getClass().getName());
            }
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            ToastUtility.showShort("打开标签页发生错误");
        } catch (Exception e) {
            ToastUtility.showShort("打开内容页发生错误");
        }
    }

    /**
     * Pops currentFragment and everything above it. If pages remain, refreshPrevious only reloads
     * the new top page without any transaction; otherwise that page goes back through
     * showModalFragment, whose same-class branch puts it alone in the container. With an empty
     * stack, tab 2 is left as it is, and other tabs either show and reload their root or have
     * their button checked again. Example: with stack [A, B], closing B without a refresh leaves
     * [A], and A replaces the container.
     */
    @Override
    public void closeModalFragment(Fragment currentFragment, boolean refreshPrevious) {
        // 关闭一个 Fragment
        popStack(currentFragment);
        List<Fragment> currentTabFragment = tabFragments.get(selectedTabIndex);
        if (currentTabFragment.size() > 0) {
            if (refreshPrevious) {
                reloadModalFragment(currentTabFragment.get(currentTabFragment.size() - 1));
            } else {
                showModalFragment(currentTabFragment.get(currentTabFragment.size() - 1));
            }
        } else {
            if (selectedTabIndex != 2) {
                if (refreshPrevious) {
                    setFragment(tabsInstance[selectedTabIndex]);
                    reloadModalFragment(tabsInstance[selectedTabIndex]);
                } else {
                    setSelectedTab(selectedTabIndex);
                }
            }
        }
    }

    /**
     * Finds the first page, counting from the bottom, whose class equals the given page's class,
     * then dismisses and removes that page and each page above it. Removal runs top first, so
     * index j stays valid. Example: with [A, B, C], closing B gives index 1, so C and then B are
     * removed, leaving [A]. If nothing matches, the stack is unchanged.
     */
    private void popStack(Fragment fragment) {
        // 把该fragment及其之上的页面从当前tab页栈中全部移除
        List<Fragment> currentTabFragment = tabFragments.get(selectedTabIndex);
        int fragmentIndex = -1;
        for (int i = 0; i < currentTabFragment.size(); i++) {
            if (currentTabFragment.get(i).getClass().equals(fragment.getClass())) {
                fragmentIndex = i;
                break;
            }
        }
        int fragmentCount = currentTabFragment.size();
        if (fragmentIndex != -1) {
            for (int j = fragmentCount - 1; j >= fragmentIndex; j--) {
                dismissModalFragment(currentTabFragment.get(j));
                currentTabFragment.remove(j);
            }
        }
    }

    /**
     * Dismisses every stacked page of the selected tab from the top down and empties its list; the
     * tab's root page in tabsInstance is not touched.
     */
    protected void clearTabFragment() {
        // 清空当前tab页栈中的全部内容
        List<Fragment> currentTabFragment = tabFragments.get(selectedTabIndex);
        for (int i = currentTabFragment.size() - 1; i >= 0; i--) {
            dismissModalFragment(currentTabFragment.get(i));
            currentTabFragment.remove(i);
        }

    }

    /**
     * Removes one page in its own transaction with a closing transition and ignores null. It
     * leaves the tab lists alone, so callers remove the list entry themselves.
     */
    private void dismissModalFragment(Fragment fragment) {
        // 关闭一个 Fragment
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.remove(fragment);
            try {
                // Allows state loss, so a page closed after onSaveInstanceState is still removed.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                ToastUtility.showShort("关闭内容页发生错误");
            }
        }

    }

    /**
     * The page must be a BaseFragment, because the cast throws ClassCastException otherwise; null
     * is ignored.
     */
    public void reloadModalFragment(Fragment fragment) {
        if (fragment != null) {
            ((BaseFragment) fragment).reload();
        }

    }

}
