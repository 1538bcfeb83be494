// Stand-in for the bundled Qiniu uploader: keeps a record of each unfinished upload in a folder.
package cn.jmessage.support.qiniu.android.storage.persistent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileRecorder {
    private final File directory;

    public FileRecorder(String directory) throws IOException {
        this.directory = new File(directory);
        if (!this.directory.isDirectory() && !this.directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
    }

    public void set(String key, byte[] data) throws IOException {
        Files.write(new File(directory, key.replace('/', '_')).toPath(), data);
    }

    public void del(String key) {
        new File(directory, key.replace('/', '_')).delete();
    }
}
