/*
 * Callback for reporting that Bluetooth pairing succeeded.
 */
package welnetra.demo.share.Blue;

/**
 * 监听配对成功接口
 */

public interface listened {
    void pairSuccess();//配对成功返回
}
