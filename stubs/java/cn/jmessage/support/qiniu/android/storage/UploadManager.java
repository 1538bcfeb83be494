// Stand-in for the bundled Qiniu uploader: the storage service is a local bucket folder
// (system property qiniu.bucket.dir, default <java.io.tmpdir>/qiniu-bucket); files are stored there by key.
package cn.jmessage.support.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import cn.jmessage.support.qiniu.android.http.ResponseInfo;
import cn.jmessage.support.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadManager {
    private final FileRecorder recorder;

    public UploadManager(FileRecorder recorder) {
        this.recorder = recorder;
    }

    /** Stores file under key off the main thread, then answers on the main thread. */
    public void put(File file, String key, String token, UpCompletionHandler handler, Object options) {
        new Thread(() -> {
            ResponseInfo info;
            JSONObject response = null;
            if (token == null || token.isEmpty()) {
                info = new ResponseInfo(-1, key, "invalid token");
            } else if (!file.isFile()) {
                info = new ResponseInfo(-1, key, "file not found: " + file);
            } else {
                try {
                    response = new JSONObject().put("key", key).put("hash", store(file, key));
                    info = new ResponseInfo(200, key, null);
                } catch (IOException | JSONException | NoSuchAlgorithmException e) {
                    info = new ResponseInfo(-1, key, e.toString());
                }
            }
            ResponseInfo answer = info;
            JSONObject body = response;
            new Handler(Looper.getMainLooper()).post(() -> handler.complete(key, answer, body));
        }).start();
    }

    private String store(File file, String key) throws IOException, NoSuchAlgorithmException {
        File target = new File(System.getProperty("qiniu.bucket.dir", new File(System.getProperty("java.io.tmpdir"), "qiniu-bucket").getPath()), key);
        target.getParentFile().mkdirs();
        if (recorder != null) {
            recorder.set(key, (file.getAbsolutePath() + "\n" + file.length()).getBytes(StandardCharsets.UTF_8));
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (recorder != null) {
            recorder.del(key);
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : digest.digest()) {
            hash.append(String.format("%02x", b));
        }
        return hash.toString();
    }
}
