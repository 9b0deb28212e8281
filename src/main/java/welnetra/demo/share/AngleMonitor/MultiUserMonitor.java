/*
 * Callback interface that receives an index with a position, a coordinate array, mark and MAC
 * lists with positions, and a success flag.
 */
package welnetra.demo.share.AngleMonitor;

import java.util.ArrayList;
import java.util.HashMap;

public interface MultiUserMonitor {
    void getIndex(int index, int position);
    void getCoordinates(double[] coordinates);
    void getMacLists(ArrayList<String> markList, HashMap<String, float[]> positions, ArrayList<String> macList);
    void setSuccess(Boolean success);
}
