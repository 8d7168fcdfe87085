package kd.swc.hcdm.formplugin.salarystandard.graph;

import kd.bos.form.chart.ChartData;

/**
 * 薪酬标准图表的图表数据：每次重建图表时放入图表控件，替换其中原有的坐标轴、系列、图例与提示，图表从空白开始重画
 */
public class CustomChartData extends ChartData {
}
