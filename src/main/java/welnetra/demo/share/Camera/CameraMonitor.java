/*
 * Callback that hands over a camera list and an access token.
 */
package welnetra.demo.share.Camera;

import java.util.List;

import welnetra.demo.share.Entity.CameraEnity;

//传递摄像头数据的接口
public interface CameraMonitor {
    void getCameraList(List<CameraEnity> cameraList);

    void getLCToken(String token);
}
