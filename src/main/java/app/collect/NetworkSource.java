package app.collect;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Keeps the record in a file on shared external storage, which outlives the app
public class NetworkSource implements InfoSource {

    private final File file;

    public NetworkSource(Context context) {
        file = new File(Environment.getExternalStorageDirectory(), ".app_collect_info");
    }

    @Override
    public InfoData read() {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int n = 0;
            for (int r; n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) != -1; ) {
                n += r;
            }
            return InfoData.fromJson(new String(bytes, 0, n, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void fill(InfoData data) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
