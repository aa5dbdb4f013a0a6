/*
 * Shows a dialog with a QR code for shareUrl, with the launcher icon as its logo, a
 * caller-supplied title, and buttons that share to chat, the timeline or favorites. newInstance
 * stores the arguments. initView reads them back, sets up the buttons and renders the QR code.
 * onClick picks what to share depending on whether an image path was supplied. With an image, the
 * timeline and favorites buttons share a composed picture from getSharePic: the image with a small
 * QR code watermark and a caption.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.smart.android.ourstuccocolor.modules.ImageHander;
import com.smart.android.ourstuccocolor.modules.ImageUtil;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class ShareAsQcCodeFragment extends DialogFragment implements View.OnClickListener {

    /**
     * shareObjectText becomes the dialog title. shareImage is a file path, stored under
     * "imageUrl".
     */
    public static ShareAsQcCodeFragment newInstance(String shareUrl, String shareTitle, String shareContent, String shareImage, String shareObjectText) {
        ShareAsQcCodeFragment fragment = new ShareAsQcCodeFragment();

        Bundle args = new Bundle();
        args.putString("shareUrl", shareUrl);
        args.putString("shareTitle", shareTitle);
        args.putString("shareContent", shareContent);
        args.putString("imageUrl", shareImage);
        args.putString("shareObjectText", shareObjectText);
        fragment.setArguments(args);

        return fragment;
    }

    private String shareUrl;
    private String shareTitle;
    private String shareContent;
    /**
     * A null value means no picture was supplied; onClick then shares a web link for every button.
     */
    private String imageUrl;
    private View view;
    private ImageView imageView_Qccode;
    /**
     * Set in onAttach, and used both for sharing and for loading resources in getSharePic.
     */
    private Context context;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_shareasqccode, null);
        builder.setView(view);

        initView();

        return builder.create();
    }

    private void initView() {
        shareUrl = getArguments().getString("shareUrl");
        shareTitle = getArguments().getString("shareTitle");
        shareContent = getArguments().getString("shareContent");
        imageUrl = getArguments().getString("imageUrl");

        TextView texttitle = view.findViewById(R.id.texttitle);
        texttitle.setText(getArguments().getString("shareObjectText"));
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
        int size = ConvertUtils.dp2px(250);
        // 生成logo
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // The QR code is built at 250 dp converted to pixels, and encodes shareUrl.
        Bitmap bitmap = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, size, logoBitmap);

        imageView_Qccode.setImageBitmap(bitmap);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // When the app is missing, this returns before dismiss, so the dialog stays open after the
        // toast.
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            return;
        }

        // The launcher icon is the default thumbnail, replaced by the decoded file when an image
        // path was given.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        if (imageUrl != null) {
            thumb = BitmapFactory.decodeFile(imageUrl);
        }

        int id = v.getId();
        // Chat always shares the web link. The timeline and favorites buttons switch to a picture
        // share only when imageUrl is set.
        if (id == R.id.btn_wx) {
            ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, thumb, SendMessageToWX.Req.WXSceneSession);
        } else if (id == R.id.btn_time) {
            if (imageUrl == null) {
                ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, thumb, SendMessageToWX.Req.WXSceneTimeline);
            } else {
                Bitmap sharePic = getSharePic(thumb);
                ClassFun.getInstance().WXsharePic(context, sharePic, shareContent, SendMessageToWX.Req.WXSceneTimeline);
            }
        } else if (id == R.id.btn_fav) {
            if (imageUrl == null) {
                ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, thumb, SendMessageToWX.Req.WXSceneFavorite);
            } else {
                Bitmap sharePic = getSharePic(thumb);
                ClassFun.getInstance().WXsharePic(context, sharePic, shareContent, SendMessageToWX.Req.WXSceneFavorite);
            }
        }

        // Reached after any button, so one tap shares and closes the dialog.
        dismiss();
    }

    /**
     * Resizes the thumbnail with ImageHander.ResizeImage, then builds a 100-pixel QR code of
     * shareUrl with the launcher logo and places it at the top right through
     * createWaterMaskRightTop with offsets 5 and 5. It then draws a white caption on the result
     * and returns the watermarked bitmap.
     */
    private Bitmap getSharePic(Bitmap thumb) {
        Bitmap bmp = ImageHander.ResizeImage(thumb);

        // 生成logo二维码
        Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        logoBitmap = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, 100, logoBitmap);
        Bitmap shareBmp = ImageUtil.createWaterMaskRightTop(context, bmp, logoBitmap, 5, 5);

        Canvas canvas = new Canvas(shareBmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        // The text size is 14 raw pixels, not converted from sp.
        paint.setTextSize(14);
        // The caption x is the resized image width minus the 100-pixel QR size minus 5 dp, and its
        // baseline is 10 dp plus 100 pixels from the top. For a 600-pixel-wide image at a density
        // where 5 dp is 15 pixels, that is x = 485 and y = 130.
        canvas.drawText("长按识别二维码",  bmp.getWidth() - 100 - ConvertUtils.dp2px(5),  ConvertUtils.dp2px(10) + 100, paint);

        return shareBmp;
    }
}
