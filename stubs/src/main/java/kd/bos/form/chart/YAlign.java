/* Stand-in for the platform: a vertical alignment in a chart. */
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
