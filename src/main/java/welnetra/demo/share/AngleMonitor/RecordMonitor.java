/*
 * Callback interface that receives a list of user indexes along with a total count.
 */
package welnetra.demo.share.AngleMonitor;

import java.util.ArrayList;

public interface RecordMonitor {
    void getUserList(ArrayList<Integer> useList, int total);
}
