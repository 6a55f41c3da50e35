/*
 * Redraws for the activity: a test pad goes through MainActivity.refreshRows. Otherwise the row
 * view is rebuilt first, and only then is the row to test set.
 */
package lib.visual.chart;

import com.elsania.visualchart.MainActivity;

/**
 * 手机端设置了当前行后重画
 */
public class UiRefreshTask implements Runnable {

    private final MainActivity activity;

    public UiRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isTestPad) {
            MainActivity.refreshRows(activity);
        } else {
            activity.initRowView();
            activity.setNeedTestRow();
        }
    }
}
