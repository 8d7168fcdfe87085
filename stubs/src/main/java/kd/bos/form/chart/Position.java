/* Stand-in for the platform: a position in a chart. */
package kd.bos.form.chart;

public enum Position {
    top, right, bottom, left, inside
}
