/* Stand-in for the platform: a bar series of a chart. */
package kd.bos.form.chart;

public class BarSeries extends Series {
    private String barWidth;

    public BarSeries(String name) {
        super(name);
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public String getBarWidth() {
        return barWidth;
    }
}
