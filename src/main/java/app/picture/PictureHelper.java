package app.picture;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.WebView;

import app.util.ImageUtil;

import com.luck.picture.lib.b0;
import com.luck.picture.lib.c0;
import com.luck.picture.lib.s0.a_2;
import com.luck.picture.lib.v0.f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PictureHelper {
    static {
        new ArrayList<>();
    }

    /**
     * Opens the picker and pushes each chosen image into view as a data URI; requestCode chooses
     * which page function receives it.
     */
    public static void pickImagesToWebView(Activity activity, final WebView view, final int requestCode) {
        boolean boolfalse = false;
        int chooseMode = com.luck.picture.lib.q0.a_2.c();
        boolean zoomAnim = true;
        b0 selectionModel = c0.a(activity)
                .a(chooseMode);
        selectionModel.f(boolfalse);
        selectionModel.a(CachePathProvider.getInstance());
        selectionModel.g(zoomAnim);
        selectionModel.d(zoomAnim);
        selectionModel.b(boolfalse);
        selectionModel.a(zoomAnim);
        selectionModel.a(60);
        selectionModel.c(boolfalse);
        selectionModel.e(boolfalse);

        selectionModel.b(90);
        selectionModel.c(100);
        selectionModel.forResult(new f<a_2>() {
            @Override
            public void a(List<a_2> list) {
                // Each item in the returned list triggers its own JavaScript call.
                Iterator<a_2> it = list.iterator();
                while (it.hasNext()) {
                    a_2 media = it.next();
                    Log.i(ImageUtil.TAG, "是否压缩:" + media.r());
                    Log.i(ImageUtil.TAG, "压缩:" + media.b());
                    Log.i(ImageUtil.TAG, "原图:" + media.l());
                    Log.i(ImageUtil.TAG, "是否裁剪:" + media.s());
                    Log.i(ImageUtil.TAG, "裁剪:" + media.c());
                    Log.i(ImageUtil.TAG, "是否开启原图:" + media.t());
                    Log.i(ImageUtil.TAG, "原图路径:" + media.j());
                    Log.i(ImageUtil.TAG, "Android Q 特有Path:" + media.a());
                    Log.i(ImageUtil.TAG, "宽高: " + media.p() + "x" + media.e());
                    Log.i(ImageUtil.TAG, "Size: " + media.o());
                    // Reads the path logged under the compression label; the data URI always
                    // declares JPEG whatever the source format.
                    String path = media.b();
                    String base64=ImageUtil.bitmapToBase64(BitmapFactory.decodeFile(path),100);
                    // Base64 text and this prefix contain no double quotes, so the quoted
                    // JavaScript string literal stays intact. Request codes other than 25 and 11
                    // send nothing to the page.
                    String data = "data:image/jpeg;base64," + base64;

                    // Hand the image to the page's JS callback that matches the request code
                    if(requestCode== 25){
                        view.loadUrl("javascript:person_img(\"" + data + "\")");
                    }else if(requestCode== 11){
                        view.loadUrl("javascript:show_pic(\"" + data + "\")");
                    }
                }
            }

            // Cancelling only logs; the page gets no callback.
            @Override
            public void onCancel() {
                Log.i(ImageUtil.TAG, "PictureSelector Cancel");
            }
        });
    }
}
