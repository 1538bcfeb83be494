// Stand-in for the bundled Qiniu uploader: told when an upload ends (response null on error).
package cn.jmessage.support.qiniu.android.storage;

import cn.jmessage.support.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
