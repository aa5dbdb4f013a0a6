/*
 * Fragment base that wraps the subclass layout in a shared navigation bar and listens for the
 * in-app login broadcast. Subclasses supply layoutId and init. onCreateView inflates fragment_base
 * with that layout inside fragment_content, and onViewCreated then calls init, so views can be
 * found there. The login receiver is registered from onCreate to onDestroy and passes the
 * broadcast's success flag to loginStatusResult. The nav bar is made visible by setTitle or by a
 * button method.
 */
package com.smart.android.ourstuccocolor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.R;

/**
 * Fragment基类：标题栏（左按钮、标题、右按钮），登录状态广播
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Action of the login broadcast; only intents with this action reach loginReceiver.
     */
    private static final String LOGIN_ACTION = "com.smart.ourstuccocolor.login.action";

    /**
     * Points to the fragment itself; navLeftClicked passes it to closeModalFragment.
     */
    protected Fragment self = this;
    protected Context context;
    protected FragmentManager fragmentManager;

    private View navBar;
    private TextView textNavTitle;
    private TextView btnNavLeft;
    private TextView btnNavRight;

    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing success extra counts as not logged in.
            loginStatusResult(intent.getBooleanExtra("success", false));
        }
    };

    protected abstract int layoutId();

    protected abstract void init();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onCreate and onDestroy need this context for the receiver, and onAttach runs before
        // onCreate, so it is set in time.
        this.context = context;
        fragmentManager = getParentFragmentManager();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered as not exported, so only broadcasts from this app are delivered.
        ContextCompat.registerReceiver(context, loginReceiver, new IntentFilter(LOGIN_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Unregisters with the same context used to register, pairing with onCreate.
        context.unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base, container, false);
        // attachToRoot true puts the subclass layout straight into the content container.
        inflater.inflate(layoutId(), view.findViewById(R.id.fragment_content), true);
        navBar = view.findViewById(R.id.nav_bar);
        textNavTitle = view.findViewById(R.id.text_nav_title);
        btnNavLeft = view.findViewById(R.id.btn_nav_left);
        btnNavRight = view.findViewById(R.id.btn_nav_right);
        btnNavLeft.setOnClickListener(v -> navLeftClicked());
        btnNavRight.setOnClickListener(v -> navRightClicked());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void setTitle(String title) {
        // Before onCreateView the title view is null and the call does nothing.
        if (textNavTitle != null) {
            textNavTitle.setText(title);
            navBar.setVisibility(View.VISIBLE);
        }
    }

    public void enableLeftButton(String text) {
        enableLeftButton(text, 0);
    }

    public void enableLeftButton(int iconRes) {
        enableLeftButton("", iconRes);
    }

    public void enableLeftButton(String text, int iconRes) {
        setNavButton(btnNavLeft, text, iconRes);
    }

    public void enableRightButton(String text, int iconRes) {
        setNavButton(btnNavRight, text, iconRes);
    }

    /**
     * Unlike setTitle this method has no null check, so buttons must be set up from init or later.
     * An iconRes of 0 means no icon, which the text-only overload relies on.
     */
    private void setNavButton(TextView button, String text, int iconRes) {
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        button.setVisibility(View.VISIBLE);
        navBar.setVisibility(View.VISIBLE);
    }

    /**
     * 左按钮：默认关闭本页
     */
    protected void navLeftClicked() {
        // The default left button closes this fragment through the host activity, which must be a
        // MainActivity because getMainActivity casts it.
        getMainActivity().closeModalFragment(self, false);
    }

    /**
     * 右按钮
     */
    protected void navRightClicked() {
    }

    /**
     * 重新加载数据
     */
    public void reload() {
    }

    /**
     * 登录状态变化（MainActivity 发出的登录广播）
     */
    protected void loginStatusResult(boolean isLogin) {
    }
}
