/*
 * Server lifecycle callbacks that Connection posts to the main thread.
 */
package lib.visual.chart.connection;

/**
 * 连接状态, 在主线程回调
 */
public interface ConnectionListener {

    void onServerListening();

    void onConnected();

    void onDisconnected();
}
