/*
 * Static facade over native direction estimation. Loading the class loads native-lib, which is a
 * no-op if another class already loaded it, and every static method forwards to a private
 * singleton. The microphone spacing, sound speed and user count are passed in as settings; audio
 * is fed in; SNR, sample delays and the estimate are read back.
 */
package welnetra.demo.share.lib;

public class DirectionEstimate {
    private final static DirectionEstimate self;
    private static final String TAG = "directEstLib";

    static {
        System.loadLibrary("native-lib");
        self = new DirectionEstimate();
    }

    private DirectionEstimate() {}

    /**
     * Sends audio samples and user ids to native code and returns its array of doubles as is.
     */
    public static double[] static_Feed_Data(short[] audio, int[] userID) {
        return self.feedData(audio, userID);
    }

    public static double[] static_Get_SNR() {
        return self.getSNR();
    }

    public static void static_Set_Distance_Of_MIC(double distance) {
        self.setDistanceOfMIC(distance);
    }

    public static int[] static_Get_Sample_Delay() {
        return self.getSampleDelay();
    }

    public static int static_Set_User_ID(int userNumber) {
        return self.setUserID(userNumber);
    }

    public static double[] static_Get_FdEstimate() {
        return self.getFdEst();
    }

    public static void static_set_Sound_Speed(double soundSpeed) {
        self.setSoundSpeed(soundSpeed);
    }

    private native double[] feedData(short[] audio, int[] userID);

    private native double[] getSNR();

    private native void setDistanceOfMIC(double distance);

    private native int[] getSampleDelay();

    private native int setUserID(int userNumber);

    private native double[] getFdEst();

    private native void setSoundSpeed(double soundSpeed);
}
