/*
 * Receives each arriving MQTT payload, decoded as text, from MQTTService.
 */
package welnetra.demo.share.MQTT;

public interface IGetMessageCallBack {
    void setMessage(String message);
}
