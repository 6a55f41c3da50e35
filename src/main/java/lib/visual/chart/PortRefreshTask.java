/*
 * Runnable that hands its activity to MainActivity.relayoutPoint, so that the call can be posted
 * to a handler or another thread.
 */
package lib.visual.chart;

import com.elsania.visualchart.MainActivity;

/**
 * 答对一个后 point 移到下一个要测的视标
 */
public class PortRefreshTask implements Runnable {

    private final MainActivity activity;

    public PortRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.relayoutPoint(activity);
    }
}
