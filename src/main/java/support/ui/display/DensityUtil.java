/*
 * getDensity returns the shared ChartConfig.padWidthRatio as millimetres per pixel; its context
 * argument is not read.
 */
package support.ui.display;

import android.content.Context;

import lib.visual.chart.ChartConfig;

public final class DensityUtil {

    private DensityUtil() {
    }

    /**
     * 每个屏幕像素代表的毫米数: 手机端发来的平板宽度(毫米)除以屏幕宽度(像素), 视标毫米尺寸除以它得到像素
     */
    public static double getDensity(Context context) {
        return ChartConfig.padWidthRatio;
    }
}
