/*
 * Callbacks Client uses to report connection results and disconnects to the UI.
 */
package welnetra.demo.share.Blue;

/**
 * 客户端通知UI线程的接口类
 */

public interface Inform_Client {
    void connected(Boolean isConnected, String name); //通知UI线程当前连接状况
    /*
    需要通知UI线程断开状况
     */
    void disconnect(String blueName);

    void allconnected(Boolean allConnected);//通知UI线程连接结果

    void getAngle();
}
