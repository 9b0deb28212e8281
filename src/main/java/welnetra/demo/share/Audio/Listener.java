/*
 * Callback that receives the index list as strings whenever it changes, and each flushed map of
 * weight and angle pairs.
 */
package welnetra.demo.share.Audio;

import java.util.ArrayList;
import java.util.HashMap;

public interface Listener {
    void indexListChange(ArrayList<String> indexList);
    void getAngle(HashMap<String, ArrayList<Double>> angleList);
}
