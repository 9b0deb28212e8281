/*
 * Preference keys shared by the store classes, plus RESULT_DEF, which SharePreferences.getValue
 * returns for a missing key.
 */
package welnetra.demo.share.store;

// 数据存储所用的键名及默认值
public class DeviceInfo {
    public static final String UUID = "UUID";
    public static final String DEV_ID = "DEV_ID";
    public static final String COORDINATE = "COORDINATE";
    public static final String COORDINATE_GEOGRAPHY = "COORDINATE_GEOGRAPHY";
    public static final String REMARK = "REMARK";
    public static final String SERIAL = "SERIAL";
    public static final String OFFSET = "OFFSET";
    public static final String RESULT_DEF = "0,0,0";

}
