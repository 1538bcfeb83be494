package app.config;

public class AppConfig {

    // Request code of the camera capture
    public static final int CAMERA_REQUEST_CODE = 10;

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
}
