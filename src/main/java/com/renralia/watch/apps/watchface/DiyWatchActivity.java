/*
 * Lets the user take a photo or pick one from the gallery, crops it to a 320x320 square, sends it
 * to the watch as a watch face picture, and returns its path to the caller. Tapping the image
 * opens a bottom dialog. Camera (request 3) and gallery (request 1) results both go to cropPhoto,
 * and the crop result (request 2) leads to finishWithResult and sendPhotoToWatch. The camera and
 * the crop both write to the one photoFile, which is fixed in onCreate, so the crop replaces the
 * raw photo at the same path.
 */
package com.renralia.watch.apps.watchface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.bean.WatchFaceMessage;
import com.renralia.companion.util.StorageUtils;
import com.renralia.companion.watchface.util.UriPathResolver;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.common.JsonUtils;
import com.renralia.wear.util.BitmapUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiyWatchActivity extends BaseActivity implements View.OnClickListener {
    private ImageView selectImageView;
    private Button takePhotoButton;
    private Button albumButton;
    private Button cancelButton;
    private Dialog dialog;
    /**
     * One target file per activity instance, named in onCreate; every capture and crop in this
     * instance overwrites it.
     */
    private File  photoFile;
    private Bitmap bitmap;
    /**
     * Absolute path of photoFile; it is saved to preferences and returned to the caller.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android only accepts a window feature request before content is set, so this runs before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_diy);
        photoFile = new File(Environment.getExternalStorageDirectory(), "/hll/" + createFileName());
        path = photoFile.getAbsolutePath();
        SharedPreferences sp = getSharedPreferences("watch",Context.MODE_PRIVATE);
        // commit writes synchronously, so the path is stored before any image is picked.
        sp.edit().putString("path",path).commit();

        selectImageView = (ImageView) findViewById(R.id.iv_select_pic);
        selectImageView.setOnClickListener(this);
        showTitleBar();
        setTitleBarTitle(getString(R.string.edit_watchface_pic));

    }

    @Override
    public void onClick(View v) {
        // The three dialog cases use the dialog field, which is set only after the image was
        // tapped and showSourceDialog ran.
        switch (v.getId()) {
            case R.id.iv_select_pic:
                showSourceDialog();
                break;
            case R.id.btn_takephoto_watchface:
                takePhoto();
                dialog.dismiss();
                break;
            case R.id.btn_select_fromalbum:
                pickFromAlbum();
                dialog.dismiss();
                break;
            // Cancel finishes with no result set, so the caller sees a cancelled result.
            case R.id.btn_select_cancel:
                dialog.dismiss();
                finish();
                break;
        }
    }

    /**
     * Builds a new dialog on each tap and rebinds its buttons to this listener. The custom view is
     * put on the window after show(), and the window is placed at the bottom, full width, with no
     * padding.
     */
    private void showSourceDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.pop_selectpic_watchface,null);
        cancelButton = (Button) view.findViewById(R.id.btn_select_cancel);
        takePhotoButton= (Button) view.findViewById(R.id.btn_takephoto_watchface);
        albumButton =  (Button) view.findViewById(R.id.btn_select_fromalbum);
        cancelButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0,0,0,0);
        WindowManager.LayoutParams winLayout = window.getAttributes();
        winLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
        winLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(winLayout);
    }

    /**
     * 照相
     */
    private void takePhoto() {
        Log.i("DiyWatchActivity","照相");

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Requires available space above 10, as reported by StorageUtils; otherwise it shows a
            // toast and no camera is started.
            if (StorageUtils.getAvailableSpace() > 10) {
                // The camera writes straight to the EXTRA_OUTPUT file, so the hll folder must
                // exist first.
                if (!photoFile.getParentFile().exists()) {
                    photoFile.getParentFile().mkdirs();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                // With EXTRA_OUTPUT set, the image is in photoFile rather than in the result
                // intent, which is why case 3 does not check data.
                startActivityForResult(intent, 3);
            }else {
                Toast.makeText(this, "SD卡没有足够空间", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "没有SD卡", Toast.LENGTH_LONG).show();
        }
    }
    @SuppressLint("SimpleDateFormat")
    private String createFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted WF is literal text, giving names of the form WF_yyyyMMdd_HHmmss.jpg; two
        // calls within the same second produce the same name.
        SimpleDateFormat format = new SimpleDateFormat("'WF'_yyyyMMdd_HHmmss");
        return format.format(date) + ".jpg";
    }


    /**
     * 从图库选取图片
     */
    private void pickFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
        Log.i("DiyWatchActivity","打开相册");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DiyWatchActivity", "onActivityResult resultCode > " + resultCode + " requestCode > " + requestCode);
        // Any cancelled or failed result is ignored and the activity stays open.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (data != null) {
                    cropPhoto(data.getData());
                }
                break;
            // The cropped image is read from path, not from the intent; the non-null check only
            // gates finishing.
            case 2:
                if (data != null) {
                    finishWithResult();
                }
                break;
            case 3:
                cropPhoto(Uri.fromFile(photoFile));

                break;
        }

    }
    /**
     * 结束设置图片并发回父类
     */
    private void finishWithResult() {
        // Frees the bitmap field, if one is held, before the activity ends.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        Intent bundleIntent = new Intent();
        bundleIntent.putExtra("path",path);
        Log.i("DiyWatchActivity", "updateto path = " + path);
        // The result is set before finish so the caller receives the path.
        setResult(RESULT_OK,bundleIntent);

        sendPhotoToWatch(path);
        finish();

    }

    private void sendPhotoToWatch(String path){
        // Decodes the cropped file, sends its bytes encoded by ByteEncoder on /watchface/my_photo,
        // then sends a second message that names the face from the caller's package_name extra.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        WatchMessenger.getInstance().sendMessage("/watchface/my_photo",
                ByteEncoder.encode(BitmapUtils.toBytes(bitmap)));

        String packageName = getIntent().getStringExtra("package_name");
        WatchFaceMessage watchFaceMessage = new WatchFaceMessage();
        watchFaceMessage.setMessage(packageName);
        WatchMessenger.getInstance().sendMessage("/watchface/change_current_watch",
                 JsonUtils.toJson(watchFaceMessage));
        Log.i("DiyWatchActivity","发送图片到手表");
    }
     /**
      * Starts the system crop action with a 1:1 aspect ratio and 320x320 output, written as jpg to
      * photoFile; the result comes back as request 2.
      */
     private void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
         // From KitKat on, the URI is resolved to a file path and passed as a file URI; older
         // versions pass the URI unchanged.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
             String path = UriPathResolver.getPath(this, uri);
             intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
         } else {
             intent.setDataAndType(uri, "image/*");
         }
         intent.putExtra("crop", "true");
         intent.putExtra("aspectX", 1);
         intent.putExtra("aspectY", 1);
         intent.putExtra("outputX", 320);
         intent.putExtra("outputY", 320);
         // Asks the crop activity to also return the image in the result intent; the file at path
         // is still what gets sent.
         intent.putExtra("return-data",true);

         if (!photoFile.getParentFile().exists()) {
            photoFile.getParentFile().mkdirs();
        }
        intent.putExtra("output",Uri.fromFile(photoFile));
        intent.putExtra("outputFormat", "jpg");
        startActivityForResult(intent, 2);
        Log.i("DiyWatchActivity", "裁剪");
    }


}
