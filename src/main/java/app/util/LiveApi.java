/*
 * Static helpers that talk to the live-video backend over HTTP: they build signed query strings or
 * form bodies, send them with OkHttp (or HttpURLConnection in requestText), and several store
 * results in PrefUtil preferences instead of returning them. Every signed request works the same
 * way: its parameters plus a "key" entry go into a TreeMap, are joined in key order as key=value
 * with no separators, hashed by TextUtil.md5, and the hash is sent as "sign" while "key" is left
 * out of the request. Publishing a video is a chain of calls: requestQiniuToken gets an upload
 * token, uploadFileWithToken uploads the first file and saves its URL under "qny_url", uploadVideo
 * uploads the second file and reads that URL back, and publishVideo posts both URLs. The static
 * uploadManager, webView and messageHandler are shared by these calls, so a successful publish
 * reloads the WebView last passed to publishVideo.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import cn.jmessage.support.qiniu.android.http.ResponseInfo;
import cn.jmessage.support.qiniu.android.storage.UpCompletionHandler;
import cn.jmessage.support.qiniu.android.storage.UploadManager;
import cn.jmessage.support.qiniu.android.storage.persistent.FileRecorder;

import com.belnono.live.camera.VideoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveApi {

    /**
     * Built once by whichever of uploadVideo or uploadFileWithToken runs first, using that call's
     * FileRecorder, and reused for all later uploads.
     */
    private static UploadManager uploadManager;
    /**
     * Set by publishVideo and read by messageHandler; it stays null until publishVideo has run.
     */
    private static WebView webView;

    /**
     * Holds the raw body of the last publish reply; it is written on the OkHttp callback thread.
     */
    private static String publishResponse;

    // Hides the value of the signing key in log output.
    private static String maskSecret(String key, String value) {
        return "key".equals(key) ? "***" : value;
    }

    /**
     * Sends a POST with no body and returns the reply as text. It returns null when the status is
     * not 200, the declared length is 0, the body is empty, or any exception is thrown; only the
     * exception case shows a toast.
     */
    public static String requestText(Context context, String url) {
        try {
            Log.e("------", url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("POST");
            // Gives up after 5 s when connecting and after 10 s between reads; a timeout lands in
            // the catch block.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(10000);
            if (httpURLConnection.getResponseCode() == 200) {
                int contentLength = httpURLConnection.getContentLength();
                // -1 when the length is not sent, e.g. for a chunked reply; every part is read
                if (contentLength != 0) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int readCount;
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // copies at most 4096 bytes.
                    while ((readCount = inputStream.read(chunk)) > 0) {
                        bytesBuffer.write(chunk, 0, readCount);
                    }
                    inputStream.close();
                    if (bytesBuffer.size() <= 0) {
                        return null;
                    }
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    return new String(bytesBuffer.toByteArray());
                }
                return null;
            }
            return null;
        } catch (Exception exception) {
            ToastUtil.showToast(context, "Network error!");
        }
        return null;
    }

    /**
     * Appends uid, starttime and sign to url; uid and key default to "0" when they are missing
     * from preferences. For uid 7, time 100 and key k, the sorted map joins to
     * "key=kstarttime=100uid=7", and the hash of that string becomes sign; key never appears in
     * the URL.
     */
    public static String buildSignedUserUrl(String url, Context context) {
        String string, timestamp;
        timestamp = LiveApi.currentTimeSeconds();

        // TreeMap keeps its keys in String natural order, which fixes the order in which pairs are
        // fed to the hash.
        Map<String, String> map = new TreeMap<String, String>();
        String uid = PrefUtil.getString("uid", "0", context);
        String userKey = PrefUtil.getString("key", "0", context);
        map.put("uid", uid);
        map.put("starttime", timestamp);
        map.put("key", userKey);

        string = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            string = string + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(string);
        Log.e("******--md5", md5Sign);

        // Values are concatenated as given, with no URL encoding.
        String finalUrl = url + "?uid=" + uid + "&starttime=" + timestamp + "&sign=" + md5Sign;
        Log.e("******--url", finalUrl);

        return finalUrl;
    }

    /**
     * Builds the opentime URL. Seven entries are signed, in the sorted order buid, channel, city,
     * key, opentime, types, uid. The query then carries the same entries with sign in place of
     * key, again in TreeMap order: buid, channel, city, opentime, sign, types, uid. A null
     * argument is stored in the map and becomes the text "null" in both strings.
     */
    public static String buildSignedOpenUrl(String argUrl, String argCueName, Context argContext, String argCity, String argPackageName, String channel) {
        String method = "opentime";
        String url;
        String requestUidValue;
        String timestamp = LiveApi.currentTimeSeconds();

        Map<String, String> requestUrlMap1 = new TreeMap<String, String>();

        requestUidValue = PrefUtil.getString("uid", "0", argContext);
        String userKey = PrefUtil.getString("key", "0", argContext);
        Log.e("-------uid",requestUidValue);
        requestUrlMap1.put("uid", requestUidValue);

        // The timestamp's parameter name comes from method, so it is sent as opentime.
        requestUrlMap1.put(method, timestamp);
        requestUrlMap1.put("buid", argCueName);
        requestUrlMap1.put("city",argCity);
        requestUrlMap1.put("types",argPackageName);
        requestUrlMap1.put("channel",channel);
        requestUrlMap1.put("key", userKey);
        String string = "";
        for(String key : requestUrlMap1.keySet()){
            String value = requestUrlMap1.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            string = string + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(string);
        Log.e("-----------", md5Sign);

        Map<String, String> requestUrlMap2 = new TreeMap<String, String>();
        requestUrlMap2.put("uid", requestUidValue);
        requestUrlMap2.put(method, timestamp);
        requestUrlMap2.put("buid", argCueName);
        requestUrlMap2.put("sign", md5Sign);
        requestUrlMap2.put("city",argCity);
        requestUrlMap2.put("types",argPackageName);
        requestUrlMap2.put("channel",channel);

        Log.e("-------",requestUrlMap2.toString());
        string = "";
        String finalUrl;
        // Each pair ends in '&', so the joined text has one extra '&' at the end. The map always
        // holds fixed keys here, so the cut below always has a character to remove.
        for(String key : requestUrlMap2.keySet()){
           String value = requestUrlMap2.get(key);

            string=string+key+"="+value+"&";
            Log.e("-------",key+"="+value+"&");
        }

        // drop the trailing '&'
        finalUrl=string.substring(0,string.length()-1);

        Log.e("-------sin",finalUrl);
        url = argUrl + "?" + finalUrl;
        Log.e("-------URL",url);
        Log.e("-------sinurl", url);
        return url;
    }

    /**
     * Asks the server for the latest app version. On status 1 it stores the reply together with
     * the installed version in preferences, and nothing is returned or shown here. A network
     * failure is ignored.
     */
    public static void checkAppUpdate(Context mContext){
        Map<String,String> map = new TreeMap<String,String>();
        map.put("evin","cs");
        map.put("key","YOUR_SIGN_KEY");

        String contents = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            contents = contents + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(contents);
        Log.e("******--md5", md5Sign);

        String url = "http://live.example//Api/Config/appUpdate";
        Log.e("appUpdate_url: ",url);
        RequestBody requestBody;
        // Only evin and sign are posted; the key entry is used only in the hash.
        requestBody = new FormBody.Builder()
                .add("evin","cs")
                .add("sign",md5Sign)
                .build();

        // A new OkHttpClient is made for each call, and enqueue runs the callbacks on an OkHttp
        // background thread, not the main thread.
        new OkHttpClient().newCall(
                new Request.Builder().post(requestBody).url(url).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole reply and can be called only once per response.
                String responseText = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    // getInt and getString throw JSONException when a field is missing; the catch
                    // below then prints the stack trace and nothing is stored.
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        String latestVersion = dataObj.getString("version");
                        String explain = dataObj.getString("comment");
                        String downloadUrl = dataObj.getString("url");
                        Log.e("onResponse---",downloadUrl);

                        PackageManager packageManager = mContext.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                        String app_version_name = packageInfo.versionName; // 版本名
                        int app_version_code = packageInfo.versionCode; // 版本号
                        // Drops the dots, so versionName "1.2.3" becomes "123", which is stored
                        // under app_j. A null versionName throws here and is caught.
                        String ver=app_version_name.replace(".","");



                        Log.e("version---",latestVersion+"===="+explain+"====="+ver);


                        // app_i holds the server's version, app_j the dot-less installed name, and
                        // app_versionCode the installed code as text.
                        PrefUtil.putStringAsync("app_i",latestVersion,mContext);
                        PrefUtil.putStringAsync("app_j",ver,mContext);
                        PrefUtil.putStringAsync("app_comment",explain,mContext);
                        PrefUtil.putStringAsync("app_url",downloadUrl,mContext);
                        PrefUtil.putStringAsync("app_versionCode",""+app_version_code,mContext);
                    }
                } catch (Exception exObj) {
                    exObj.printStackTrace();
                }

                Log.e("appUpdate: ", responseText);
            }
        });
    }

    /**
     * Sends the QQ token and login code. The query is "?" followed by the token and the seconds
     * joined with no parameter name. starttime in the body comes from a second clock read, which
     * can differ by one second. The reply is only logged.
     */
    public static void postQqToken(Context mContext,String accessToken,String code){
        String path = "?" + accessToken + LiveApi.currentTimeSeconds();

        String url = "http://live.example//" + "Api/Qqtoken" + path;

        RequestBody requestBody;
        requestBody = new FormBody.Builder()
                .add("code",code)
                .add("token",accessToken)
                .add("starttime",LiveApi.currentTimeSeconds())
                .build();

        new OkHttpClient().newCall(
                new Request.Builder().post(requestBody).url(url).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("onResponse: ", response.body().string());
            }
        });
    }


    /**
     * Starts the upload chain by fetching a token for bucket videoupload. On status 1 it hands the
     * token and all publish fields to uploadFileWithToken, which uploads tFile first and fileFile
     * second. A failure, a status other than 1, or a parse error shows the upload-failed toast
     * from the callback thread.
     */
    public static void requestQiniuToken(final Context  context, final String fileFile, final String tFile, final String privateFile,final String pUIdFile, final String pListFile, final String detailsAddrFile,
                                         final String aUIdFile,final String cityFile,final String addressFile, final String contentFile,final String uIdFile,final WebView webView){
        Map<String,String> map = new TreeMap<String,String>();
        map.put("bucket","videoupload");
        map.put("key","YOUR_SIGN_KEY");

        String contents = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            contents = contents + key + "=" + value;
        }

        // Hashes "bucket=videoupload" followed by the key pair, because bucket sorts before key.
        String md5Sign = TextUtil.md5(contents);
        RequestBody requestBody;
        requestBody = new FormBody.Builder()
                .add("bucket","videoupload")
                .add("sign",md5Sign)
                .build();

        String url = "http://live.example//Api/Video/qiniuToken";
        new OkHttpClient().newCall(
                new Request.Builder().post(requestBody).url(url).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showToast(context, "上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) {

                String responseText;
                try {
                    responseText = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseText);
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        // data is read as a plain string and used directly as the upload token.
                        String qnytoken=jsonObject.getString("data");
                        Log.e("qnytoken--------data--", qnytoken);
                        uploadFileWithToken(tFile, fileFile,qnytoken,context,privateFile, pUIdFile,  pListFile,  detailsAddrFile, aUIdFile, cityFile, addressFile, contentFile,uIdFile,webView);
                    } else {
                        ToastUtil.showToast(context, "上传失败");
                    }
                } catch (Exception exObj) {
                    exObj.printStackTrace();
                    ToastUtil.showToast(context, "上传失败");
                }
            }
        });
    }

    /**
     * Posts count and u_id with a sign over count, key and u_id in that sorted order. Status 0 is
     * only logged, and no result reaches the caller.
     */
    public static void reportMessageCount(String count,String userId){

        Log.e("requestMessageCount: ", userId);
        Map<String,String> map = new TreeMap<>();
        map.put("key","YOUR_SIGN_KEY");
        map.put("count",count);
        map.put("u_id",userId);
        String contents = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            contents = contents + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(contents);

        Log.e("******--md5", md5Sign);

        String url = "http://live.example//Api/Message/messageCount";
        Log.e("appUpdate_url: ",url);

        RequestBody requestBody;
        requestBody = new FormBody.Builder()
                .add("count",count)
                .add("u_id",userId)
                .add("sign",md5Sign)
                .build();

        new OkHttpClient().newCall(
                new Request.Builder().post(requestBody).url(url).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure: ",call.toString()+"-----"+e);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    Log.e("onResponse: ", responseText);
                    Log.e("onResponse: ", jsonObject.toString());
                    int status = jsonObject.getInt("status");
                    if (status == 0) {
                        Log.e("onResponse: ", responseText);
                    }
                } catch (JSONException exObj) {

                    exObj.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends a GET to basePath with buid, sign, time and uid, where sign hashes buid, key, time and
     * uid. The reply is closed unread and failures are ignored.
     */
    public static void reportWatchRefresh(String basePath,String buid, Context context) {
        String string, timestamp;
        timestamp = LiveApi.currentTimeSeconds();

        Map<String, String> map = new TreeMap<String, String>();
        String uid = PrefUtil.getString("uid", "0", context);
        String userKey = PrefUtil.getString("key", "0", context);
        map.put("uid", uid);
        map.put("buid", buid);
        map.put("time", timestamp);
        map.put("key", userKey);

        string = "";
        String value;
        for (String key : map.keySet()) {
            value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            string = string + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(string);

        Map<String,String> map2 = new TreeMap<>();

        map2.put("uid",uid);
        map2.put("buid", buid);
        map2.put("time", timestamp);
        map2.put("sign",md5Sign);

        Log.e("-------",map2.toString());
        string="";

        for(String key : map2.keySet()){

            value = map2.get(key);

            string=string+key+"="+value+"&";
            Log.e("-------",key+"="+value+"&");
        }
        // Removes the '&' left after the last pair.
        string=string.substring(0,string.length()-1);
        string=basePath+"?"+string;
        Log.e("----------WatchRefresh", string);
        new OkHttpClient().newCall(
                new Request.Builder().url(string).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases the connection, since its body is never read.
                response.close();
            }
        });
    }

    /**
     * Second upload step. It uploads tFile under a fresh key, and on success calls publishVideo
     * with the URL saved under qny_url as url and this file's URL as pic. If qny_url was never
     * written, the default "0" is sent. Failures are only logged.
     */
    public static void uploadVideo(String tFile, String token,final Context context, final String privateFile,final String pUIdFile, final String pListFile, final String detailsAddrFile,
                                   final String aUIdFile,final String cityFile,final String addressFile,final String contentFile,final String uIdFile,final WebView webView){

        FileRecorder fr = null;
        try {
            // If the recorder directory can't be created, fr stays null, and a first-time
            // UploadManager is built with that null.
            fr = new FileRecorder(context.getFilesDir() + "/directory");
        }catch(IOException e){
            e.printStackTrace();
        }

        // Only the first call creates the manager; a recorder built on a later call is not used.
        if ( uploadManager == null){
             uploadManager = new UploadManager(fr);
        }

        String fileType = getFileExtension(tFile);
        String randomString= VideoActivity.getRandomString();
        String keyPre=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The key is the 14-digit local time stamp, then getRandomString's result, then "." and
        // the extension. A file name with no dot gives a key ending in a bare ".".
        final String key =keyPre+randomString+"."+fileType;
        // Passing null means no upload options. complete runs once the upload ends, whether it
        // succeeded or not, and its key parameter shadows the outer key.
        uploadManager.put(new File(tFile), key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        Log.e("zw","key"+key);

                        if (info.isOK()) {

                            String qnyUrl  = PrefUtil.getString("qny_url", "0", context);
                            // pic is built from this upload's key, while qnyUrl comes from the
                            // earlier step.
                            String pic="upload.example/"+key;
                            Log.e("qnytoken----qny_url-1-", qnyUrl);
                            Log.e("qnytoken----pic-", pic);


                            publishVideo(context,privateFile, pUIdFile, pListFile,  detailsAddrFile, aUIdFile, cityFile, addressFile, contentFile, uIdFile,qnyUrl,pic,webView);
                        } else {

                            Log.e("complete---1: ", info.toString());
                            if (null != response) {
                                Log.e("complete---2: ", response.toString());
                            }

                            Log.e("complete---3", "--------------------------------\n" + "上传失败");
                        }
                    }
                }, null);
    }

    /**
     * First upload step. It uploads tFile, saves "upload.example/" plus the key under qny_url,
     * then passes fileFile and the same token to uploadVideo. On failure the chain stops with log
     * lines and no toast.
     */
    public static void uploadFileWithToken(String tFile,final String fileFile, String token, final Context context, final String privateFile,final String pUIdFile,final String pListFile,final String detailsAddrFile,
                                           final String aUIdFile,final String cityFile,final String addressFile,final String contentFile,final String uIdFile,final WebView webView){


        Log.e("qnytoken---init---", tFile);

        FileRecorder fr = null;
        try {
            fr = new FileRecorder(context.getFilesDir() + "/directory");
        }catch(IOException e){
            e.printStackTrace();
        }

        if ( uploadManager == null){
            uploadManager = new UploadManager(fr);
        }

        String fileType = getFileExtension(tFile);
        String randomString= VideoActivity.getRandomString();
        String keyPre=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        final String key =keyPre+randomString+"."+fileType;


        uploadManager.put(new File(tFile), key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        Log.e("zw","key"+key);

                        if (info.isOK()) {
                            String qnyUrl="upload.example/"+key;
                            // Written before uploadVideo starts, so that step's completion handler
                            // reads this value back from preferences.
                            PrefUtil.putString("qny_url",qnyUrl,context);
                            Log.e("qnytoken------qny_url--", qnyUrl);

                            uploadVideo(fileFile,token,context,privateFile, pUIdFile, pListFile,  detailsAddrFile, aUIdFile, cityFile, addressFile, contentFile,uIdFile,webView);


                        } else {
                            Log.e("complete---1: ", info.toString());
                            if (null != response) {
                                Log.e("complete---2: ", response.toString());
                            }
                            Log.e("complete---3", "--------------------------------\n" + "上传失败");
                        }
                    }
                }, null);
    }

    /**
     * Returns the text after the last dot, trimmed and lower-cased, or "" for null or a name with
     * no dot. "Clip.MP4 " gives "mp4". The dot test runs on the whole path, so "dir.v1/clip" gives
     * "v1/clip".
     */
    public static String getFileExtension(String fileName){
        if (fileName != null && fileName.indexOf(".") != -1) {
            return fileName.substring(fileName.lastIndexOf(".") + 1).trim().toLowerCase();
        }
        return "";
    }

    /**
     * Posts the publish form. sign hashes twelve entries in the sorted order a_u_id, address,
     * city, content, detail_addr, key, p_list, p_u_id, pic, private, u_id, url; the order of the
     * form fields below doesn't affect it. v is stored first so messageHandler can reload it after
     * status 1. Status 0 shows the server's msg in a dialog. A network failure is ignored.
     */
    public static void publishVideo(final Context context,String privateFile, String pUIdFile, String pListFile, String detailsAddrFile,
                                    String aUIdFile,String cityFile, String addressFile, String contentFile, String uIdFile,String videoUrl, String picUrl,WebView v){
        webView=v;
        Map<String,String> map = new TreeMap<>();
        map.put("private",privateFile);
        map.put("p_u_id",pUIdFile);
        map.put("p_list",pListFile);
        map.put("detail_addr",detailsAddrFile);
        map.put("a_u_id",aUIdFile);
        map.put("city",cityFile);
        map.put("address",addressFile);
        map.put("content",contentFile);
        map.put("u_id",uIdFile);
        map.put("url",videoUrl);
        map.put("pic",picUrl);
        map.put("key","YOUR_SIGN_KEY");

        String contents = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            contents = contents + key + "=" + value;
        }
        String md5Sign = TextUtil.md5(contents);

        String url = "http://live.example//Api/Video/publish";
        Log.e("appUpdate_url: ",url);


        RequestBody requestBody;
        requestBody = new FormBody.Builder()
                .add("private",privateFile)
                .add("p_u_id",pUIdFile)
                .add("p_list",pListFile)
                .add("detail_addr",detailsAddrFile)
                .add("a_u_id",aUIdFile)
                .add("city",cityFile)
                .add("address",addressFile)
                .add("content",contentFile)
                .add("u_id",uIdFile)
                .add("url",videoUrl)
                .add("pic",picUrl)
                .add("sign",md5Sign)
                .build();
        new OkHttpClient().newCall(
                new Request.Builder().post(requestBody).url(url).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // The body is kept in the static field and also parsed. A missing msg makes
                    // getString throw, which skips both status branches.
                    publishResponse=response.body().string();

                    Log.e("qnytoken----update----", publishResponse);
                    JSONObject jsonObject = new JSONObject(publishResponse);
                    int status = jsonObject.getInt("status");
                    String msg=jsonObject.getString("msg");
                    Log.e("qnytoken----status----", status+"");
                    if (status == 1) {
                        Log.e("qnytoken---status--22--", status+"");
                        // Sends a Message with what 1 to messageHandler, which reloads webView.
                        // Inside run, msg is the Message and shadows the String msg.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                Message msg=new Message();
                                msg.what=1;
                                msg.obj=1;
                                messageHandler.sendMessage(msg);
                            }
                        }.run();

                        Log.e("qnytoken---status-web--", status+"");
                    } else if(status == 0){
                        Log.e("issue--1--1 ", status+"");
                        Log.e("onResponse-msg ", status+msg);
                        // Dialogs have to be created on the main thread, not on the callback thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // msg here is the server's message string from onResponse, not a
                                // Message.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setMessage(msg);
                                dialog.setCancelable(true);
                                dialog.create().show();
                            }
                        });


                    }
                    Log.e("qnytoken---status-11---", status+"");
                } catch (Exception exObj) {
                    exObj.printStackTrace();
                }
            }
        });
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * LiveApi. On what 1 it loads the circle video page into the webView stored by publishVideo;
     * other codes are ignored.
     */
    static Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                webView.loadUrl("http://live.example//Home/Circle/video");
            }
        }
    };

    /**
     * Reports the end of playback with a GET to basePath carrying endtime, sign and uid, where
     * sign hashes endtime, key and uid in that order. The reply is closed unread.
     */
    public static void reportPlayEnd(String basePath, Context context) {
        String string, stampString;
        stampString = LiveApi.currentTimeSeconds();

        Map<String, String> map = new TreeMap<String, String>();
        String uid = PrefUtil.getString("uid", "0", context);
        String userKey = PrefUtil.getString("key", "0", context);
        map.put("uid", uid);
        map.put("endtime",stampString);
        map.put("key", userKey);

        string = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            string = string + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(string);

        Map<String,String> map2 = new TreeMap<>();

        map2.put("uid",uid);
        map2.put("endtime",stampString);
        map2.put("sign",md5Sign);

        Log.e("-------",map2.toString());
        string="";
        for(String key : map2.keySet()){
            String value = map2.get(key);
            string=string+key+"="+value+"&";
            Log.e("-------",key+"="+value+"&");
        }
        string=string.substring(0,string.length()-1);

        Log.e("-------sin",string);
        String url = basePath + "?" + string;
        Log.e("-------sinurl", url);
        new OkHttpClient().newCall(
                new Request.Builder().url(url).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Same pattern with time: sign covers key, time and uid, and the query carries sign, time and
     * uid. Failures are ignored.
     */
    public static void reportPlaySelect(String basePath,Context context) {
        String string, timestamp;
        timestamp = LiveApi.currentTimeSeconds();

        Map<String, String> map = new TreeMap<String, String>();
        String uid = PrefUtil.getString("uid", "0", context);
        String userKey = PrefUtil.getString("key", "0", context);
        map.put("uid", uid);
        map.put("time", timestamp);
        map.put("key", userKey);

        string = "";
        String value;
        for (String key : map.keySet()) {
            value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            string = string + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(string);

        Map<String,String> map2 = new TreeMap<>();

        map2.put("uid",uid);
        map2.put("time", timestamp);
        map2.put("sign",md5Sign);

        Log.e("-------",map2.toString());
        string="";

        for(String key : map2.keySet()){

            value = map2.get(key);

            string=string+key+"="+value+"&";
            Log.e("-------",key+"="+value+"&");
        }
        string=string.substring(0,string.length()-1);
        string=basePath+"?"+string;
        Log.e("----------PlaySelect", string);
        new OkHttpClient().newCall(
                new Request.Builder().url(string).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Same pattern with reastarttime: sign covers key, reastarttime and uid, and the query carries
     * reastarttime, sign and uid.
     */
    public static void reportPlayStart(String basePath,Context context) {

        String string, timestamp;
        timestamp = LiveApi.currentTimeSeconds();

        Map<String, String> map = new TreeMap<String, String>();
        String uid = PrefUtil.getString("uid", "0", context);
        String userKey = PrefUtil.getString("key", "0", context);
        map.put("uid", uid);
        map.put("reastarttime", timestamp);
        map.put("key", userKey);

        string = "";
        String value;
        for (String key : map.keySet()) {
            value = map.get(key);
            Log.e("dose", "key:" + key + "-->value:" + maskSecret(key, value));
            Log.e("******--key + value", key + maskSecret(key, value));
            string = string + key + "=" + value;
        }

        String md5Sign = TextUtil.md5(string);

        Map<String,String> map2 = new TreeMap<>();

        map2.put("uid",uid);
        map2.put("reastarttime", timestamp);
        map2.put("sign",md5Sign);

        Log.e("-------",map2.toString());
        string="";

        for(String key : map2.keySet()){

            value = map2.get(key);

            string=string+key+"="+value+"&";
            Log.e("-------",key+"="+value+"&");
        }
        string=string.substring(0,string.length()-1);
        string=basePath+"?"+string;
        Log.e("----------playstart", string);
        new OkHttpClient().newCall(
                new Request.Builder().url(string).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });


    }

    /**
     * Returns seconds since the epoch as decimal text, used by every timestamped request. The int
     * cast holds values up to 2147483647; beyond that the value wraps negative.
     */
    public static String currentTimeSeconds() {
        return String.valueOf((int) (System.currentTimeMillis() / 1000));
    }

    /**
     * Fetches JSON from the given URL and stores the width and height of the first streams entry
     * as text under streams_width and streams_height. A missing or empty streams array, or a body
     * that is not JSON, throws JSONException, which is caught, and nothing is stored.
     */
    public static void fetchStreamSize(String string,Context context){
        new OkHttpClient().newCall(
                new Request.Builder().url(string).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    JSONArray jsonArray = jsonObject.getJSONArray("streams");

                    // Only the first stream is read; any later entries are ignored.
                    JSONObject stream=jsonArray.getJSONObject(0);

                    Log.e("----mp4",jsonArray.toString());
                    int streams_width = stream.getInt("width");
                    int streams_height = stream.getInt("height");
                    Log.e("---------jsonObject1","--width-"+streams_width+"---height-"+streams_height);
                    PrefUtil.putStringAsync("streams_width",streams_width+"",context);
                    PrefUtil.putStringAsync("streams_height",streams_height+"",context);
                } catch (JSONException exObj) {
                    exObj.printStackTrace();
                }

            }
        });
    }

    // 获取QQ unionId
    public static void fetchQqUnionId(String accessToken, Context mContext){
        // Builds a GET with the access token and unionid=1 in the query; the token is inserted as
        // given.
        String unionid_url = "https://graph.qq.com/oauth2.0/me"+ "?access_token="+accessToken+"&unionid=1";
        new OkHttpClient().newCall(
                new Request.Builder().url(unionid_url).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseText = response.body().string();
                    Log.e("onResponse: ", responseText);

                    // strip the JSONP wrapper around the payload
                    responseText=responseText.substring(9);
                    // After the first 9 characters are removed, the last 3 are cut. A body under
                    // 12 characters makes substring throw; the catch absorbs it and nothing is
                    // stored.
                    responseText=responseText.substring(0,responseText.length()-3);
                    responseText=responseText.trim();
                    Log.e("onResponse+Obj ", responseText);

                    // The whole remaining text, not a parsed field, is stored under unionid.
                    PrefUtil.putStringAsync("unionid",responseText,mContext);
                } catch (Exception exJsonObj) {
                    exJsonObj.printStackTrace();
                }

            }
        });
    }
}
