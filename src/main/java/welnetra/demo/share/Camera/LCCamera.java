/*
 * Constants for the cloud camera API: a request URL is HOST + PORT + a path, HOST's default ends
 * with a colon so PORT follows it, and a JVM system property can replace HOST.
 */
package welnetra.demo.share.Camera;

public class LCCamera {
    public static final String SUCCESS = "true", FAILED = "false";
    static final String PORT = "443";
    static final String HOST = System.getProperty("lechange.host", "https://openapi.lechange.cn:");
    static final String APPID = "YOUR_APP_ID";
    static final String SECRET = "YOUR_APP_SECRET";
    static final String GET_TOKEN = "/openapi/accessToken";
    static final String DEVICE_LIST = "/openapi/deviceList";
    static final String LIVE_SOURCE = "/openapi/getLiveStreamInfo";
    static final String CONTROL_PTZ = "/openapi/controlPTZ";
}
