package welnetra.demo.share.Blue;

/**
 * 服务器通知UI线程的接口类
 */

public interface Inform_Server {
    /*
    服务器发出声音更新
     */
    void sendAudio();

    /*
    服务器服务停止
     */
    void stopAudio();

    /*
    服务器被连接
     */
    void connected();

    /*
    服务器连接断开
     */
    void disconnected();
}
