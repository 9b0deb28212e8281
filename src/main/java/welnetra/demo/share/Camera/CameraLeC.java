/*
 * Device record that Gson fills from one element of the device list response by matching JSON keys
 * to field names. Keys with no field are ignored, and fields with no key keep their defaults. Only
 * getters are exposed, so values can't be changed after parsing.
 */
package welnetra.demo.share.Camera;

import java.util.List;

/**
 * 乐橙摄像头类，目前用不到太多属性
 */

public class CameraLeC {
    private String deviceId;
    private List<Channels> channels;
    private String status;
    private String baseline;
    private String deviceModel;
    private String deviceCatalog;
    private String brand;
    private String version;
    private String name;
    private String ability;
    private boolean canBeUpgrade;
    private int encryptMode;
    private int platForm;
    private String code, msg;

    /**
     * One entry of the device's channels array, filled by Gson the same way.
     */
    private class Channels {
        private int channelId;
        private String channelName;
        private int alarmStatus;
        private int csStatus;
        private boolean shareStatus;
        private boolean channelOnline;
        private String channelPicUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getStatus() {
        return status;
    }

    public String getBaseline() {
        return baseline;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceCatalog() {
        return deviceCatalog;
    }

    public String getBrand() {
        return brand;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getAbility() {
        return ability;
    }

    public boolean isCanBeUpgrade() {
        return canBeUpgrade;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public int getPlatForm() {
        return platForm;
    }

    public List<Channels> getChannels() {
        return channels;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
