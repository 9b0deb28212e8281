/*
 * Callback interface that delivers an angle array, MAC and index lists with a coordinate map, and
 * a gain event.
 */
package welnetra.demo.share.AngleMonitor;

import java.util.ArrayList;
import java.util.HashMap;

public interface Hear {
    void getAngle(double[] angleTuples);
    void getMacLists(ArrayList<String> MacList, ArrayList<String> indexList, HashMap<String, float[]> AMAPCoordinate);
    void isGain();
}
