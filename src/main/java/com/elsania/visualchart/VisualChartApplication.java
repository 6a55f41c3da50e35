/*
 * Creates the shared AppPrefs when the process starts, so a later AppPrefs.getInstance() call from
 * an activity finds it set.
 */
package com.elsania.visualchart;

import android.app.Application;

import lib.visual.chart.prefs.AppPrefs;

public class VisualChartApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPrefs.init(this);
    }
}
