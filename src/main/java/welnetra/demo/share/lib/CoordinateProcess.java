/*
 * Static facade over native coordinate filtering: loading the class loads native-lib, and each
 * static method forwards to a private singleton. The Java side keeps no state of its own.
 */
package welnetra.demo.share.lib;

public class CoordinateProcess {
    private final static CoordinateProcess self;

    private static final String TAG = "coordinateProcessLib";

    static {
        System.loadLibrary("native-lib");
        self = new CoordinateProcess();

    }

    private CoordinateProcess() {}

    /**
     * Passes the raw xy pair to the native Kalman step and returns its int result unchanged.
     */
    public static int static_Coordinate_After_Kalman(double[] xy) {
        return self.coordinateAfterKalman(xy);
    }

    public static double[] static_Get_Coordinate() {
        return self.getCoordinate();
    }

    /**
     * Sets the native filter's buffer size, neighbour count and tolerance.
     */
    public static void static_Set_Filter_Parameters(int bufferSize, int neighbors, double torlerance) {
        self.setFilterParameters(bufferSize, neighbors, torlerance);
    }

    private native int coordinateAfterKalman(double[] xy);

    private native double[] getCoordinate();

    private native void setFilterParameters(int bufferSize, int neighbors, double torlerance);

}
