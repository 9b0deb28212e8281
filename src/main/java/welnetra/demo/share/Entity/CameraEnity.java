/*
 * Plain data holder for one camera record with public fields. toString prints every field as
 * "name: value" inside braces, so null fields show as "null".
 */
package welnetra.demo.share.Entity;

import java.util.UUID;

public class CameraEnity {
    public UUID id;
    public String sn;
    public String serial;
    public String coordinate;
    public String coordinate_geography;
    public String remark;
    public String offset;

    @Override
    public String toString() {
        return "{" +
                " id: " + id +
                ", sn: " + sn +
                ", serial: " + serial +
                ", coordinate: " + coordinate +
                ", coordinate_geography: " + coordinate_geography +
                ", remark: " + remark +
                ", offset: " + offset +
                "}";
    }
}
