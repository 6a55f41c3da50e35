package lib.visual.chart.connection;

/**
 * 手机端发来的数据, 在连接的读线程回调
 */
public interface SocketReadListener {

    /**
     * @param packet 一条消息, 不含长度字节; 首字节是命令
     */
    void onRead(byte[] packet);

    /** 手机端断开 */
    void onClose();
}
