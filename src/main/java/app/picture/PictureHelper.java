/*
 * Opens the picture selector's gallery for still images, allowing up to 60 compressed picks
 * without crop or camera. Each result is logged, then its compressed file is decoded to a bitmap
 * and encoded to base64 through ImageUtil. The result is sent as a JPEG data URI to a JavaScript
 * function in the given WebView, and requestCode picks that function. Remote images resolve
 * through CachePathProvider, which downloads them with Glide.
 */
package app.picture;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.WebView;

import app.util.ImageUtil;

import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.Iterator;
import java.util.List;

public class PictureHelper {
    public static void pickImagesToWebView(Activity activity, final WebView view, final int requestCode) {
        PictureSelectionModel selectionModel = PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage());
        selectionModel.isCamera(false);
        selectionModel.loadCacheResourcesCallback(CachePathProvider.getInstance());
        selectionModel.isZoomAnim(true);
        selectionModel.isPreviewImage(true);
        selectionModel.isEnableCrop(false);
        // Compression stays on because onResult decodes only getCompressPath and never the
        // original path.
        selectionModel.isCompress(true);
        selectionModel.maxSelectNum(60);
        selectionModel.isGif(false);
        selectionModel.isOriginalImageControl(false);

        // These values go to the library's compressor, which applies its own units to them.
        selectionModel.compressQuality(90);
        selectionModel.minimumCompressSize(100);
        selectionModel.forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> list) {
                // Each selected image is handled on its own, so picking five images makes five
                // separate JavaScript calls to the page.
                Iterator<LocalMedia> it = list.iterator();
                while (it.hasNext()) {
                    LocalMedia media = it.next();
                    Log.i(ImageUtil.TAG, "是否压缩:" + media.isCompressed());
                    Log.i(ImageUtil.TAG, "压缩:" + media.getCompressPath());
                    Log.i(ImageUtil.TAG, "原图:" + media.getPath());
                    Log.i(ImageUtil.TAG, "是否裁剪:" + media.isCut());
                    Log.i(ImageUtil.TAG, "裁剪:" + media.getCutPath());
                    Log.i(ImageUtil.TAG, "是否开启原图:" + media.isOriginal());
                    Log.i(ImageUtil.TAG, "原图路径:" + media.getOriginalPath());
                    Log.i(ImageUtil.TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
                    Log.i(ImageUtil.TAG, "宽高: " + media.getWidth() + "x" + media.getHeight());
                    Log.i(ImageUtil.TAG, "Size: " + media.getSize());
                    String path = media.getCompressPath();
                    // The whole compressed file is decoded into memory and then re-encoded with a
                    // quality argument of 100.
                    String base64=ImageUtil.bitmapToBase64(BitmapFactory.decodeFile(path),100);
                    // The prefix turns the base64 text into a data URI that the page can use
                    // directly, for example as an image source.
                    String data = "data:image/jpeg;base64," + base64;

                    // Hand the image to the page's JS callback that matches the request code
                    if(requestCode== 25){
                        // The URI sits inside double quotes in a javascript: URL, and base64 text
                        // (A–Z, a–z, 0–9, +, /, =) never contains a quote.
                        view.loadUrl("javascript:person_img(\"" + data + "\")");
                    }else if(requestCode== 11){
                        view.loadUrl("javascript:show_pic(\"" + data + "\")");
                    }
                }
            }

            @Override
            public void onCancel() {
                // A cancel only logs, and the page gets no callback.
                Log.i(ImageUtil.TAG, "PictureSelector Cancel");
            }
        });
    }
}
