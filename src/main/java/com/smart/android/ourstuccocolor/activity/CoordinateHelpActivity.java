/*
 * Static help screen for the coordinated colour schemes; it only inflates its layout, sets the
 * title and shows a back button.
 */
package com.smart.android.ourstuccocolor.activity;

import android.os.Bundle;

import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.base.BaseActivity;

/**
 * 协调色配色方案说明
 */
public class CoordinateHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinatehelp);
        setTitle("配色说明");
        showBackwardView("返回", true);
    }
}
