/*
 * Shows a dialog with a QR code for miniUrl, drawn with the app launcher icon as its logo, and
 * three buttons that share through ClassFun. The caller builds the fragment with newInstance,
 * which stores every value in the arguments bundle. onCreateDialog inflates the layout and then
 * initView reads those arguments back, decodes the share image from its file path and renders the
 * QR code. onAttach keeps the context that onClick later passes to the share helpers. The buttons
 * share as a mini program, or as a web link to the timeline or favorites, and then close the
 * dialog.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.api.NoDoubleClickListener;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class ShareAsMiniProgramFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Values are kept in the arguments bundle so they can be read back after the fragment is
     * recreated. The image file path goes under the "imageUrl" key, which initView reads again.
     */
    public static ShareAsMiniProgramFragment newInstance(String shareUrl,
                                                         String shareTitle,
                                                         String shareContent,
                                                         String shareImage,
                                                         String miniPath,
                                                         String miniUrl,
                                                         String orgId) {
        ShareAsMiniProgramFragment fragment = new ShareAsMiniProgramFragment();

        Bundle args = new Bundle();
        args.putString("shareUrl", shareUrl);
        args.putString("shareTitle", shareTitle);
        args.putString("shareContent", shareContent);
        args.putString("imageUrl", shareImage);
        args.putString("miniPath", miniPath);
        args.putString("miniUrl", miniUrl);
        args.putString("orgId", orgId);
        fragment.setArguments(args);

        return fragment;
    }

    private String shareUrl;
    private String shareTitle;
    private String shareContent;
    private String miniPath;
    private String miniUrl;
    private String orgId;
    /**
     * Inflated in onCreateDialog and used by initView to find each child view.
     */
    private View view;
    private ImageView imageView_Qccode;
    private Bitmap shareImage;
    /**
     * Captured in onAttach, so onClick can only rely on it while the fragment is attached.
     */
    private Context context;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Inflated with a null parent because the AlertDialog takes the view through setView.
        // initView must run after this line, since it looks up views inside it.
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_shareasqccode, null);
        builder.setView(view);

        initView();

        return builder.create();
    }

    private void initView() {
        shareUrl = getArguments().getString("shareUrl");
        shareTitle = getArguments().getString("shareTitle");
        shareContent = getArguments().getString("shareContent");
        String imagePath = getArguments().getString("imageUrl");
        // The image is decoded once from the file path, and that one bitmap is reused by all three
        // share buttons.
        shareImage = BitmapFactory.decodeFile(imagePath);
        miniPath = getArguments().getString("miniPath");
        miniUrl = getArguments().getString("miniUrl");
        orgId = getArguments().getString("orgId");

        TextView texttitle = view.findViewById(R.id.texttitle);
        texttitle.setText("扫描二维码查看调色板，或直接微信分享");
        imageView_Qccode = view.findViewById(R.id.imageView_Qccode);

        view.findViewById(R.id.btn_close).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.btn_wx).setOnClickListener(this);
        view.findViewById(R.id.btn_time).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);

        UrlScanQcCode();
    }


    private void UrlScanQcCode() {
        // 250 dp is converted to pixels, so the QR code has the same physical size on any screen
        // density.
        int size = ConvertUtils.dp2px(250);
        // 生成logo
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // The QR code encodes miniUrl, not shareUrl.
        Bitmap bitmap = ClassFun.getInstance().createQRCodeWithLogo(miniUrl, size, logoBitmap);

        imageView_Qccode.setImageBitmap(bitmap);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // If the app is not installed, onClick shows a toast and returns before dismiss, so the
        // dialog stays open.
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            return;
        }

        int id = v.getId();
        // The chat button shares as a mini program using orgId and miniPath. The other two buttons
        // share a web link to shareUrl, and differ only in the target scene.
        if (id == R.id.btn_wx) {
            ClassFun.getInstance().WXshareToMiniProgram(context, orgId, miniPath, shareUrl, shareContent, shareContent, shareImage);
        } else if (id == R.id.btn_time) {
            ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, shareImage, SendMessageToWX.Req.WXSceneTimeline);
        } else if (id == R.id.btn_fav) {
            ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, shareImage, SendMessageToWX.Req.WXSceneFavorite);
        }

        // Reached after any of the three buttons, so each share closes the dialog whichever branch
        // ran.
        dismiss();
    }
}
