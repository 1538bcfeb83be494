// Stand-in for the picture selector's chosen-media record.
package com.luck.picture.lib.s0;

public class a_2 {
    public String path, androidQToPath, compressPath, cutPath, originalPath;
    public boolean compressed, cut, original;
    public int width, height;
    public long size;

    /** The source as chosen (content/file URI or web URL). */
    public String l() {
        return path;
    }

    /** The copy in the app cache, readable as a plain file on every Android version. */
    public String a() {
        return androidQToPath;
    }

    public boolean r() {
        return compressed;
    }

    /** The compressed JPEG, when compressed. */
    public String b() {
        return compressPath;
    }

    public boolean s() {
        return cut;
    }

    /** The square-cropped JPEG, when cropped. */
    public String c() {
        return cutPath;
    }

    public boolean t() {
        return original;
    }

    /** The uncompressed copy, when original-image mode is on. */
    public String j() {
        return originalPath;
    }

    public int p() {
        return width;
    }

    public int e() {
        return height;
    }

    /** Bytes of the copied source. */
    public long o() {
        return size;
    }
}
