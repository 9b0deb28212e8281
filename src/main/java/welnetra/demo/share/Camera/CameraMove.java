/*
 * Turns a camera position and a watch position into a horizontal pan step and sends PTZ requests
 * on background threads. The pan position X_START is static and shared, so each RANGE_MOVE result
 * depends on earlier calls until initStartPos() resets it. RANGE_MOVE returns its values in the h,
 * v, z order that moveCamera sends.
 */
package welnetra.demo.share.Camera;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public class CameraMove {
    private static final String TAG = "CameraMove";
    /**
     * X_START is the pan position in steps, kept within -X..X; X steps span angleHalf degrees, so
     * each step is 15 degrees.
     */
    private static double angleHalf = 180, X_START = 0, Y_START = 0, X_MOVE = 0, Y_MOVE = 0;

    //K watch angle range
    private static int X = 12, Y = 3, PACE_X = 1, PACE_Y = 1;

    //乐橙有效参数
    public static final int movementSpeed = 2;
    public static final double[] initPos = new double[]{0, 0, 0};

    /*
    根据传入数据计算转向角度
     */
    public static double[] RANGE_MOVE(String cameraPosition, double[] watch) {


        // 移动多少步，一步30°，以原点起始，最大2,-2，positive->right
        double[] atoms = splitStr(cameraPosition);
        // Angle from the y axis in degrees: watch (1,1) and camera (0,0) give 45, setAngle makes
        // it 30, so X_MOVE = 12*30/180 - 0 = 2.
        double angle1 = Math.toDegrees(Math.atan((watch[0] - atoms[0]) / (watch[1] - atoms[1])));
        System.out.println("X_START:" + X_START);
        System.out.println("angle1:" + angle1);
        angle1 = setAngle(angle1);

        System.out.println("angle2:" + angle1);
        System.out.println("position & camera:" + Arrays.toString(watch) + "," + Arrays.toString(atoms));

        X_MOVE = X * angle1 / angleHalf - X_START;

        if (X_MOVE > 2) {
            X_MOVE = 2;
        } else if (X_MOVE < -2) {
            X_MOVE = -2;
        }

        X_START += X_MOVE;
        if (X_START > X) {
            X_MOVE = X - (X_START - X_MOVE);
            X_START = X;
        } else if (X_START < -X) {
            X_MOVE = -X - (X_START - X_MOVE);
            X_START = -X;
        }

        System.out.println("X_MOVE:" + X_MOVE);

        return new double[]{X_MOVE, Y_MOVE, 1};
    }


    /**
     * Reads up to three comma-separated numbers; missing ones stay 0, and a non-number throws
     * NumberFormatException.
     */
    private static double[] splitStr(String str) {
        double[] atoms = new double[3];
        String[] strs = str.split(",");
        for (int i = 0; i < strs.length; i++) {
            atoms[i] = Double.parseDouble(strs[i]);
        }
        return atoms;
    }

    //手机角度偏移后初始化位置参数
    public static void initStartPos() {
        X_START = 0;
        Y_START = 0;
        X_MOVE = 0;
        Y_MOVE = 0;
    }

    //向最接近的整角度靠近
    private static int setAngle(double angle) {
        // Rounds to the nearest multiple of 30, with exactly 15 rounding toward zero: 20 gives 30,
        // 15 gives 0, -50 gives -60; Java's % keeps the angle's sign, hence two branches.
        if (angle > 0) {
            if (angle % 30 > 15) {
                return (int) (angle / 30 + 1) * 30;
            } else {
                return (int) (angle / 30) * 30;
            }
        } else {
            if (angle % 30 < -15) {
                return (int) (angle / 30 - 1) * 30;
            } else {
                return (int) (angle / 30) * 30;
            }
        }
    }

    /**
     * 方向、停止
     *
     * @param deviceId 设备ID
     * @param token    token
     */
    public static void moveCamera(final String deviceId, final String token, final double[] velocityReversal, final String order) {
        // verify x,y are not,changed
        if (velocityReversal[0] == 0 && velocityReversal[1] == 0 && TextUtils.equals(order, "move")) {
            // A move with both h and v at 0 sends no request.
            return;
        }
        // Returns at once; the HTTP call runs on a new thread, and a false result is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("token", token);
                map.put("deviceId", deviceId);
                map.put("duration", "500");
                map.put("h", velocityReversal[0]);//水平角度,移动角度
                map.put("v", velocityReversal[1]);//垂直角度
                map.put("z", velocityReversal[2]);//焦距
                map.put("operation", order);//move
                Log.d(TAG, "moveCamera:" + Arrays.toString(velocityReversal));
                if (!CameraHttpRepository.cameraMove(map)) {
                    Log.d(TAG, "设备" + deviceId + "离线");
                }
            }
        }).start();

    }
}
