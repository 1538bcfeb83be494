// Stand-in for the picture selector's options: picks with the platform picker, copies (and compresses/crops) into the app cache.
package com.luck.picture.lib;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.luck.picture.lib.s0.a_2;
import com.luck.picture.lib.v0.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class b0 {
    static final int REQUEST_PICK = 188;
    private static final String TAG = "PictureSelector";
    private final Activity activity;
    private final int chooseMode;
    private com.luck.picture.lib.r0.a_2 cacheEngine;
    private boolean compress, crop, original, multiple, gif, localOnly, zoomAnim;
    private int maxCount = 1, quality = 80, maxKb = 100;

    b0(Activity activity, int chooseMode) {
        this.activity = activity;
        this.chooseMode = chooseMode;
    }

    /** Local-only choices (no cloud documents). */
    public b0 f(boolean localOnly) {
        this.localOnly = localOnly;
        return this;
    }

    /** Turns chosen web URLs into local files. */
    public b0 a(com.luck.picture.lib.r0.a_2 engine) {
        cacheEngine = engine;
        return this;
    }

    /** Opens the picker with a zoom-in animation. */
    public b0 g(boolean zoomAnim) {
        this.zoomAnim = zoomAnim;
        return this;
    }

    /** Several images may be chosen (up to a(int)). */
    public b0 d(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    /** Each image is also cropped to a centred square JPEG. */
    public b0 b(boolean crop) {
        this.crop = crop;
        return this;
    }

    /** Each image is compressed to JPEG (quality b(int), shrunk further toward c(int) KB). */
    public b0 a(boolean compress) {
        this.compress = compress;
        return this;
    }

    /** The most images one pick may return. */
    public b0 a(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** Original-image mode: the uncompressed copy is handed back as the original path. */
    public b0 c(boolean original) {
        this.original = original;
        return this;
    }

    /** GIF images may be chosen. */
    public b0 e(boolean gif) {
        this.gif = gif;
        return this;
    }

    /** JPEG quality of compressed and cropped images. */
    public b0 b(int quality) {
        this.quality = quality;
        return this;
    }

    /** Size in KB that compression lowers the quality toward (in steps of 10, down to 10). */
    public b0 c(int maxKb) {
        this.maxKb = maxKb;
        return this;
    }

    /** Opens the picker; the listener gets the copied images, or onCancel, on the main thread. */
    public void forResult(final f<a_2> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PickFragment fragment = new PickFragment();
                fragment.options = b0.this;
                fragment.listener = listener;
                activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
        });
    }

    Intent pickIntent() {
        boolean images = chooseMode == com.luck.picture.lib.q0.a_2.c();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(images ? "image/*" : "*/*");
        if (images && !gif) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/bmp"});
        }
        return intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple && maxCount > 1).putExtra(Intent.EXTRA_LOCAL_ONLY, localOnly);
    }

    List<a_2> copyAll(Context context, List<Uri> uris) {
        List<a_2> result = new ArrayList<>();
        int max = multiple ? maxCount : 1;
        for (int i = 0; i < uris.size() && result.size() < max; i++) {
            try {
                result.add(copy(context, uris.get(i), i));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "skipped " + uris.get(i), e);
            }
        }
        return result;
    }

    private a_2 copy(Context context, Uri uri, int index) throws IOException {
        a_2 media = new a_2();
        media.path = uri.toString();
        File dir = new File(context.getCacheDir(), "picture_selector");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no cache folder " + dir);
        }
        String stamp = System.currentTimeMillis() + "_" + index;
        File copy = new File(dir, "IMG_" + stamp);
        InputStream in;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            String local = cacheEngine != null ? cacheEngine.a(context, media.path) : null;
            if (local == null || local.isEmpty()) {
                throw new FileNotFoundException("not cached: " + uri);
            }
            in = new FileInputStream(local);
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(media.path);
            }
        }
        try (InputStream src = in; OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            for (int n; (n = src.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            copy.delete();
            throw new IOException("not an image: " + uri);
        }
        media.androidQToPath = copy.getPath();
        media.width = bounds.outWidth;
        media.height = bounds.outHeight;
        media.size = copy.length();
        media.original = original;
        media.originalPath = original ? copy.getPath() : null;
        if (compress || crop) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // Compression also halves the picture until its longer side is at most 1920 px.
            while (compress && Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 1920) {
                opts.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(copy.getPath(), opts);
            if (bitmap == null) {
                throw new IOException("undecodable: " + uri);
            }
            if (compress) {
                File out = new File(dir, "CMP_" + stamp + ".jpg");
                int q = quality;
                writeJpeg(bitmap, out, q);
                while (out.length() > maxKb * 1024L && q > 10) {
                    q -= 10;
                    writeJpeg(bitmap, out, q);
                }
                media.compressed = true;
                media.compressPath = out.getPath();
            }
            if (crop) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                File out = new File(dir, "CUT_" + stamp + ".jpg");
                writeJpeg(square, out, quality);
                media.cut = true;
                media.cutPath = out.getPath();
            }
        }
        return media;
    }

    private static void writeJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("JPEG encoding failed: " + file);
            }
        }
    }

    /** Headless fragment that owns the picker's result, so the host activity's onActivityResult is untouched. */
    public static class PickFragment extends Fragment {
        b0 options;
        f<a_2> listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (options == null) {
                remove();
                return;
            }
            Bundle animation = null;
            if (options.zoomAnim) {
                View decor = getActivity().getWindow().getDecorView();
                animation = ActivityOptions.makeScaleUpAnimation(decor, 0, 0, decor.getWidth(), decor.getHeight()).toBundle();
            }
            try {
                startActivityForResult(options.pickIntent(), REQUEST_PICK, animation);
            } catch (ActivityNotFoundException e) {
                remove();
                listener.onCancel();
            }
        }

        private void remove() {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PICK || options == null) {
                return;
            }
            final List<Uri> uris = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
                if (uris.isEmpty() && data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            final Context context = getActivity().getApplicationContext();
            final b0 opts = options;
            final f<a_2> target = listener;
            remove();
            if (uris.isEmpty()) {
                target.onCancel();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<a_2> result = opts.copyAll(context, uris);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.isEmpty()) {
                                target.onCancel();
                            } else {
                                target.a(result);
                            }
                        }
                    });
                }
            }, TAG).start();
        }
    }
}
