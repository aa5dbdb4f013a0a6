/*
 * Builds a share dialog that reuses ShareAsMiniProgramFragment's arguments and adds a mini program
 * path carrying the palette data.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.net.Uri;

/**
 * 分享调色板对话框：即 ShareAsMiniProgramFragment，二维码为调色板页面地址，小程序路径带上调色板数据
 */
public class SharePaletteFragment extends ShareAsMiniProgramFragment {

    public static SharePaletteFragment newInstance(String shareUrl, String shareTitle, String shareContent,
                                                   String shareImage, String paletteData) {
        // Uri.encode percent-encodes the data, so characters such as & or = stay inside the data
        // parameter.
        String miniPath = "pages/palette/palette?data=" + Uri.encode(paletteData);

        SharePaletteFragment fragment = new SharePaletteFragment();
        // Only the base instance's arguments are kept. shareUrl is passed in two positions.
        fragment.setArguments(ShareAsMiniProgramFragment.newInstance(shareUrl, shareTitle, shareContent,
                shareImage, miniPath, shareUrl, "02").getArguments());

        return fragment;
    }
}
