/*
 * Builds two fixed tables of chart rows once, at class load: one for the standard distance and one
 * for the short distance. It also holds the mutable sizing values that the rest of the app reads.
 * Row i takes its decimal value and its optotype count from two parallel arrays. Its five-point
 * value is 4.0 + i/10, and its millimetre size shrinks by a factor of 10^(1/10) from one row to
 * the next.
 */
package lib.visual.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视力表的行和尺寸. 五分记录 L 的视标在 5 米处高 7.27 x 10^(5.0 - L) 毫米, 2.5 米处减半
 */
public final class ChartConfig {

    /**
     * DECIMALS and COLUMN_COUNTS are read with the same index, so COLUMN_COUNTS must be at least
     * as long as DECIMALS.
     */
    private static final double[] DECIMALS =
            {0.1, 0.12, 0.15, 0.2, 0.25, 0.3, 0.4, 0.5, 0.6, 0.8, 1.0, 1.2, 1.5, 2.0};
    private static final int[] COLUMN_COUNTS = {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 8, 8, 8, 8};
    /** 从这一行起横屏同时显示三行 */
    private static final int FIRST_SMALL_ROW = 7;

    /** 行间距, 毫米 */
    public static double lineSpacing = 9.3;
    /** 每像素的毫米数 */
    public static double padWidthRatio = 0.1789;
    /** 屏幕(宽:高:指纹 或 宽:高:型号) -> 每像素的毫米数; 没有已知宽度的设备 */
    public static final Map<String, Double> padWidthTable = new HashMap<>();

    /**
     * These lists are declared after the arrays because buildRows reads the arrays during class
     * initialisation; declared above them, the arrays would still be null when buildRows runs.
     */
    public static final List<ChartRow> standardDistanceRows = buildRows(1.0);
    public static final List<ChartRow> shortDistanceRows = buildRows(0.5);

    private ChartConfig() {
    }

    private static List<ChartRow> buildRows(double scale) {
        List<ChartRow> rows = new ArrayList<>();
        for (int i = 0; i < DECIMALS.length; i++) {
            // With scale 1, i = 0 gives 7.27 × 10 = 72.7 mm and i = 10 gives 7.27 mm; scale 0.5
            // halves every size.
            double iconSize = 7.27 * Math.pow(10, (10 - i) / 10.0) * scale;
            // Pixel size for the portrait layout: i = 0 gives 150 and i = 10 gives round(15.0) =
            // 15.
            int portIconSize = (int) Math.round(150 * Math.pow(10, -i / 10.0));
            rows.add(new ChartRow(DECIMALS[i], (40 + i) / 10.0, COLUMN_COUNTS[i],
                    i < FIRST_SMALL_ROW ? 1 : 3, iconSize, portIconSize));
        }
        return rows;
    }
}
