/*
 * Immutable holder for one chart row, filled in by ChartConfig.buildRows. It does not override
 * equals, so two rows compare equal only when they are the same instance.
 */
package lib.visual.chart;

/**
 * 视力表的一行
 */
public class ChartRow {
    /** 小数记录 */
    public final double decimal;
    /** 五分记录 */
    public final double standard;
    /** 视标个数 */
    public final int columnCount;
    /** 横屏时同时显示的行数 */
    public final int lineCount;
    /** 视标边长, 毫米 */
    public final double iconSize;
    /** 其他竖屏设备上的视标边长, 像素 */
    public final int portIconSize;

    public ChartRow(double decimal, double standard, int columnCount, int lineCount,
                    double iconSize, int portIconSize) {
        this.decimal = decimal;
        this.standard = standard;
        this.columnCount = columnCount;
        this.lineCount = lineCount;
        this.iconSize = iconSize;
        this.portIconSize = portIconSize;
    }
}
