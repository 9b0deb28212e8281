/*
 * Loads native-lib on first use and forwards the static call through a private singleton to native
 * code that returns audio samples as shorts.
 */
package welnetra.demo.share.lib;

public class AudioGenerator {
    private static final AudioGenerator self;

    private static final String TAG = "audioGenerator";

    static {
        System.loadLibrary("native-lib");
        self = new AudioGenerator();
    }

    private AudioGenerator() {}

    public static short[] static_Get_Audio_Data(int userNumber, int id) {
        return self.getAudioData(userNumber, id);
    }

    private native short[] getAudioData(int userNumber, int id);
}
