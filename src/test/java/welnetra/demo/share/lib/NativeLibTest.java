/*
 * Tests the native sound coding, direction estimate and position filter through their static
 * calls, using synthetic stereo built by stereo(). Angles are checked against
 * acos(delay·C/(FS·D)), where FS is 48 kHz, C is 343 m/s and D is 0.15 m. The filter keeps its
 * state between calls, so the order of calls in a test matters.
 */
package welnetra.demo.share.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sound coding, direction estimate and position filter of native-lib. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {
    private static final double FS = 48000, C = 343, D = 0.15;
    private static final int FRAMES = 8192;

    /**
     * Interleaved stereo with a faint noise floor: each user's periodic sound on the left, and on
     * the right shifted by its delay.
     */
    private static short[] stereo(int total, int[] users, int[] delays) {
        short[] audio = new short[2 * FRAMES];
        // A fixed seed makes the noise floor the same on every run.
        java.util.Random noise = new java.util.Random(1);
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (short) (noise.nextGaussian() * 30);
        }
        for (int u = 0; u < users.length; u++) {
            short[] sound = AudioGenerator.static_Get_Audio_Data(total, users[u]);
            for (int n = 0; n < FRAMES; n++) {
                // += on a short narrows without a check, so an overflowing sum would wrap; halving
                // each of up to two sounds keeps the sum close to one sound's range.
                audio[2 * n] += sound[n % sound.length] / 2;
                // floorMod wraps negative indices to the end of the periodic sound; for n=2 with a
                // delay of 5 and length 4096, it reads index 4093.
                audio[2 * n + 1] += sound[Math.floorMod(n - delays[u], sound.length)] / 2;
            }
        }
        return audio;
    }

    @Test
    public void eachUserGetsItsOwnAngleAndNoiseOrSilenceNone() {
        assertEquals(FRAMES, DirectionEstimate.static_Set_User_ID(2));
        int k = 5;
        double[] angles = DirectionEstimate.static_Feed_Data(stereo(2, new int[]{0, 1}, new int[]{k, -k}), new int[]{0, 1});
        // With k=5, 5·343/(48000·0.15) = 0.238, and acos gives about 76.2°; the delay of −k gives
        // about 103.8°, both within 1°.
        assertEquals(Math.toDegrees(Math.acos(k * C / (FS * D))), angles[0], 1);
        assertEquals(Math.toDegrees(Math.acos(-k * C / (FS * D))), angles[1], 1);
        assertArrayEquals(new int[]{k, -k}, DirectionEstimate.static_Get_Sample_Delay());
        assertEquals(k, DirectionEstimate.static_Get_FdEstimate()[0], 0.5);
        assertEquals(2, DirectionEstimate.static_Get_SNR().length);

        // With noise only, and then with all-zero audio, no user is found and each angle is NaN.
        angles = DirectionEstimate.static_Feed_Data(stereo(2, new int[0], new int[0]), new int[]{0, 1});
        assertTrue(Double.isNaN(angles[0]) && Double.isNaN(angles[1]));
        angles = DirectionEstimate.static_Feed_Data(new short[2 * FRAMES], new int[]{0});
        assertTrue(Double.isNaN(angles[0]));
    }

    @Test
    public void usersHaveTheirOwnBandsAndBadIdsNoSound() {
        DirectionEstimate.static_Set_User_ID(2);
        double[] angles = DirectionEstimate.static_Feed_Data(stereo(2, new int[]{0}, new int[]{0}), new int[]{0, 1});
        // A zero delay gives acos(0), which is 90°; user 1 has no sound in this audio, so it gets
        // NaN.
        assertEquals(90, angles[0], 1);
        assertTrue(Double.isNaN(angles[1]));
        assertEquals(4096, AudioGenerator.static_Get_Audio_Data(2, 1).length);
        // User id 2 is out of range for 2 users, and a total of 0 has no users, so both give empty
        // sounds.
        assertEquals(0, AudioGenerator.static_Get_Audio_Data(2, 2).length);
        assertEquals(0, AudioGenerator.static_Get_Audio_Data(0, 0).length);
    }

    @Test
    public void filterRefusesOutliersAndFollowsRepeatedPoints() {
        CoordinateProcess.static_Set_Filter_Parameters(10, 3, 1.0);
        // the filter is shared: fill its buffer with steady points first
        for (int i = 0; i < 10; i++) {
            CoordinateProcess.static_Coordinate_After_Kalman(new double[]{1, 1});
        }
        // A step of 0.5 from the steady (1, 1) is accepted and returns 1.
        assertEquals(1, CoordinateProcess.static_Coordinate_After_Kalman(new double[]{1.5, 1}));
        double[] before = CoordinateProcess.static_Get_Coordinate();
        // (8, 8) is refused with 0, and the output stays exactly where it was.
        assertEquals(0, CoordinateProcess.static_Coordinate_After_Kalman(new double[]{8, 8}));
        assertArrayEquals(before, CoordinateProcess.static_Get_Coordinate(), 0);
        for (int i = 0; i < 40; i++) {
            CoordinateProcess.static_Coordinate_After_Kalman(new double[]{3, 2});
        }
        // Forty repeats of (3, 2) bring the output to within 0.05 of that point.
        assertArrayEquals(new double[]{3, 2}, CoordinateProcess.static_Get_Coordinate(), 0.05);
    }
}
