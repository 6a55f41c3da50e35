/*
 * Applies each seek bar position to the window brightness and stores it under SET_LIGHT in
 * AppPrefs.
 */
package lib.visual.chart;

import android.widget.SeekBar;

import com.elsania.visualchart.MainActivity;

import lib.visual.chart.prefs.AppPrefs;

/**
 * 亮度条: 设置窗口亮度并保存, 下次启动时恢复
 */
public class LightSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final MainActivity activity;

    public LightSeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so a position set from code is applied and saved just like a
        // drag; progress 51 gives brightness 0.2.
        CommonUtil.setBrightness(activity, progress);
        AppPrefs.getInstance().prefs.edit().putInt("SET_LIGHT", progress).apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
