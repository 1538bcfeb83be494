// Stand-in for the bundled Qiniu uploader: the answer of the storage service to one upload.
package cn.jmessage.support.qiniu.android.http;

public final class ResponseInfo {
    public final int statusCode;
    public final String key;
    public final String error;

    public ResponseInfo(int statusCode, String key, String error) {
        this.statusCode = statusCode;
        this.key = key;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", key:" + key + ", error:" + error + "}";
    }
}
