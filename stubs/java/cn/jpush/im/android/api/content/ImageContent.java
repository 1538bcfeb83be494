// Stand-in for the JMessage IM SDK: image content kept as a local file (its path is localThumbnailPath).
package cn.jpush.im.android.api.content;

import android.graphics.Bitmap;

import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Keeps the image only as a local file path; no upload happens here, unlike the SDK, which sends
 * images to its server.
 */
public class ImageContent extends MessageContent {
    public ImageContent(File file) throws FileNotFoundException {
        super(ContentType.image, "localThumbnailPath", file.getAbsolutePath());
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
    }

    public ImageContent(Bitmap bitmap) {
        super(ContentType.image, "localThumbnailPath", save(bitmap));
    }

    private static String save(Bitmap bitmap) {
        try {
            File file = File.createTempFile("jmessage", ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
