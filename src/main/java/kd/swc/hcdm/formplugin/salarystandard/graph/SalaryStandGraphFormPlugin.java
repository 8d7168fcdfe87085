/*
 * Draws a chart of one salary standard, read from the cache under the parent page's id, in a
 * custom chart control. A salary-count standard gets a point-line chart with one line per rank for
 * a single item. A broadband standard gets stacked bars for one or more items. Each bar stack is a
 * transparent assist bar raised to the grade's lowest value, range bars for each step between
 * ranks, and a scatter series of median points. Both kinds of chart are rebuilt from scratch on
 * first bind and whenever the item combo for that type changes. The new series are then pushed to
 * the view with updateView.
 */
package kd.swc.hcdm.formplugin.salarystandard.graph;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.HCDMColorHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.enums.SalaryStdGridFieldSeqEnum;
import kd.swc.hcdm.common.utils.FieldDataUtils;
import kd.swc.hcdm.formplugin.salarystandard.SalaryStandardBaseEdit;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public final class SalaryStandGraphFormPlugin extends SalaryStandardBaseEdit {

	// region field
	private static final String PAGEKEY_CACHE_COLOR = "pagekey_cache_color";
	/**
	 * Key of the chart control; every rebuild finishes with updateView on this key.
	 */
	private static final String GRAPH = "customchartap";
	/**
	 * Single-select item combo, used only for salary-count standards; also the model property
	 * written back when a default item is picked.
	 */
	private static final String PROJECT_TYPE = "project_type";
	/**
	 * Multi-select item combo, used only for broadband standards; its value arrives as
	 * comma-separated salary item ids.
	 */
	private static final String MULPROJECT_TYPE = "mulproject_type";

	private static final String[] COLORS_SIXTEEN = new String[] { "#1890FF", "#40A9FF", "#26C9C3", "#45DAD1", "#73D13D",
			"#95DE64", "#BAE637", "#FBE139", "#FFD666", "#FFA940", "#F88D48", "#FF762A", "#E65E67", "#F273B5",
			"#9F69E2", "#6682F5" };
	/**
	 * Line colors for the point-line chart, picked by rank position modulo nine, so a tenth rank
	 * (index 9) reuses the first color.
	 */
	private static final String[] COLORS_NINE = new String[] { "#40A9FF", "#45DAD1", "#73D13D", "#FFC53D", "#FFA940",
			"#F57582", "#9F69E2", "#6682F5", "#F273B5" };
	private static final String DEFAULT_WIDTH = "1000";
	private static final int INCREMENTAL_VALUE = 500;
	private static final String SUFFIX = "px";
	// endregion

	/* 获取薪酬标准数据，初始化薪酬项目下拉及图表 */
	@Override
	public void beforeBindData(EventObject e) {
		// Returns early without touching combos or chart when no entry data is cached for the
		// parent page. Only salary-count and broadband types get a chart; any other type leaves
		// the chart empty.
		super.beforeBindData(e);
		SalaryStandardEntryData stdData = getSalaryStandardEntryData();
		if (null == stdData) {
			return;
		}
		SalaryStandardTypeEnum type = stdData.getStdBaseEntity().getType();
		// Hides the combo that does not apply before it is filled, so only one item selector is
		// ever visible.
		setProjectVisible(type);
		switch (type) {
		case SALARYCOUNT:
			initCombo(stdData.getItemEntities(), PROJECT_TYPE);
			// A null item id makes the chart builder pick the first standard-labelled item and
			// write it into the combo.
			initSalaryCountChart(stdData, null);
			break;
		case BROADBAND:
			initCombo(stdData.getItemEntities(), MULPROJECT_TYPE);
			initBroadBandChart(stdData, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Only the first change set entry is read, so the new value is the combo's current
		// selection after the edit.
		String key = args.getProperty().getName();
		switch (key) {
		case PROJECT_TYPE:
			updateSalaryCountViewByType(args.getChangeSet()[0].getNewValue());
			break;
		case MULPROJECT_TYPE:
			updateBroadViewByType(args.getChangeSet()[0].getNewValue());
			break;
		default:
			break;
		}
	}

	private void setProjectVisible(SalaryStandardTypeEnum type) {
		// Sets the label to the localized name of the standard type. For types other than the two
		// handled here, both combos stay visible and the label is not changed.
		Label label = (Label) this.getView().getControl("labelap");

		if (SalaryStandardTypeEnum.SALARYCOUNT == type) {
			this.getView().setVisible(Boolean.FALSE, MULPROJECT_TYPE);
			label.setText(SalaryStandardTypeEnum.SALARYCOUNT.getI18nName().loadKDString());
		} else if (SalaryStandardTypeEnum.BROADBAND == type) {
			this.getView().setVisible(Boolean.FALSE, PROJECT_TYPE);
			label.setText(SalaryStandardTypeEnum.BROADBAND.getI18nName().loadKDString());
		}
	}

	/**
	 * 构建初始化用的下拉值
	 */
	private void initCombo(List<SalaryStdItemEntity> stdItemEntities, String stdType) {
		// Only items labelled STANDARD become combo options, in the order the item entities are
		// listed.
		Map<Long, String> nameByIdentity = getStandardItems(stdItemEntities);
		setComboItems(FieldDataUtils.buildComboItem(nameByIdentity), stdType);
	}

	/**
	 * 获取标准项目薪酬项ID跟薪酬项名称map
	 */
	private Map<Long, String> getStandardItems(List<SalaryStdItemEntity> stdItemEntities) {
		// A LinkedHashMap keeps the item order for the combo; a repeated salary item id keeps its
		// first position but takes the later name.
		Map<Long, String> map = new LinkedHashMap<>(16);
		for (SalaryStdItemEntity stdItemEntity : stdItemEntities) {
			if (SalaryItemLabelEnum.STANDARD == stdItemEntity.getItemLabel()) {
				map.put(stdItemEntity.getSalaryItemId(), stdItemEntity.getItemName());
			}
		}
		return map;
	}

	private void updateSalaryCountViewByType(Object newValue) {
		Long itemIdentity;
		if (null == newValue) {
			return;
		}

		// An empty selection maps to id 0L. Unless some item has id 0, that id matches no item, so
		// the chart builder returns early and only the refresh below runs.
		String newStr = newValue.toString();
		if (SWCStringUtils.isEmpty(newStr)) {
			itemIdentity = 0L;
		} else {
			itemIdentity = Long.valueOf(newStr);
		}
		initSalaryCountChart(getSalaryStandardEntryData(), itemIdentity);
		getView().updateView(GRAPH);
	}

	private void updateBroadViewByType(Object newValue) {
		// A cleared multi-select only refreshes the chart control and does not rebuild the series.
		if (null == newValue) {
			getView().updateView(GRAPH);
			return;
		}
		// StringUtils.split drops empty tokens, so "101,,102" yields two ids; each token is
		// trimmed before parsing, and a non-numeric token throws NumberFormatException.
		String ids = newValue.toString();
		// 去空格
		List<Long> paramIds = Arrays.asList(StringUtils.split(ids, ",")).stream()
				.map(str -> Long.parseLong(str.trim()))
				.collect(Collectors.toList());
		SalaryStandardEntryData stdData = getSalaryStandardEntryData();
		// Keeps the ids in item-entity order rather than selection order and drops ids that are
		// not items of this standard. For example, a selection "102, 101" with items listed 101,
		// 102 gives [101, 102], which fixes the stacking and series index order.
		List<Long> itemIds = stdData.getItemEntities().stream()
				.filter(entity -> paramIds.contains(entity.getSalaryItemId()))
				.map(SalaryStdItemEntity::getSalaryItemId)
				.collect(Collectors.toList());
		initBroadBandChart(stdData, itemIds);
	}

	/**
	 * 初始化点折线图信息
	 */
	private void initSalaryCountChart(SalaryStandardEntryData stdData, Long itemIdentity) {
		// With no id given, the first STANDARD item is used and written to the combo. If there is
		// none, nothing is drawn.
		if (null == itemIdentity) {
			SalaryStdItemEntity salaryStdItemEntity = stdData.getItemEntities().stream()
					.filter(itemEntity -> SalaryItemLabelEnum.STANDARD == itemEntity.getItemLabel()).findFirst()
					.orElse(null);
			if (null == salaryStdItemEntity) {
				return;
			}
			itemIdentity = salaryStdItemEntity.getSalaryItemId();
			this.getModel().setValue(PROJECT_TYPE, itemIdentity);
		}

		// itemId 要设置为final才能lambda
		final Long itemId = itemIdentity;
		// The chosen id must belong to this standard's items; otherwise the method returns before
		// the chart control is touched.
		SalaryStdItemEntity salaryStdItemEntity = stdData.getItemEntities().stream()
				.filter(itemEntity -> itemId.equals(itemEntity.getSalaryItemId())).findFirst().orElse(null);
		if (null == salaryStdItemEntity) {
			return;
		}
		Chart chart = this.getControl(GRAPH);

		try {
			// Uses reflection to put a new CustomChartData instance into Chart's private chartData
			// field, so each rebuild starts from a fresh data object. Any reflection failure is
			// rethrown as KDException with code SalaryStandGraphCustomChartData.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class clazz = loader.loadClass("kd.bos.form.chart.Chart");
			// 将图表的数据对象替换为自定义图表数据
			Field chartDataField = clazz.getDeclaredField("chartData");
			ReflectionUtils.makeAccessible(chartDataField);
			chartDataField.set(chart, new CustomChartData());
		} catch (Exception exp) {
			throw new KDException(exp,
					new ErrorCode("SalaryStandGraphCustomChartData", exp.getMessage()));
		}

		// Axes are created first, then series and legend, then merge is turned off so the next
		// update replaces the earlier chart options instead of merging with them.
		setChartXaxisTick(chart, stdData.getGradeEntities());
		setChartYaxisTick(chart, stdData);
		// 构建单项目点折线图
		setPointLineChartData(chart, stdData, salaryStdItemEntity);
		setPointLineLegend(chart, stdData, salaryStdItemEntity);
		chart.setMerge(false);
		this.getView().updateView(GRAPH);
		this.getView().updateView("project_type");
	}

	/**
	 * 设置点线图的图例
	 *
	 * @param chart
	 * @param stdData
	 * @param salaryStdItemEntity
	 */
	@SuppressWarnings("unused")
	private void setPointLineLegend(Chart chart, SalaryStandardEntryData stdData, SalaryStdItemEntity salaryStdItemEntity) {
		chart.setLegendAlign(XAlign.center, YAlign.top); // 图例放置在正中
		chart.setShowLegend(true);
		chart.setLegendPropValue("itemWidth", 12);
		chart.setLegendPropValue("itemHeight", 3);
		chart.setLegendPropValue("itemGap", 16);
		chart.setLegendPropValue("selectedMode", Boolean.FALSE);
	}

	/**
	 * 初始化宽带化柱形图信息
	 */
	private void initBroadBandChart(SalaryStandardEntryData stdData, List<Long> itemIds) {
		// With no ids given, a one-element list holding the first STANDARD item is drawn and that
		// item is written to the multi-select combo.
		if (null == itemIds) {
			SalaryStdItemEntity salaryStdItemEntity = stdData.getItemEntities().stream()
					.filter(itemEntity -> SalaryItemLabelEnum.STANDARD == itemEntity.getItemLabel()).findFirst()
					.orElse(null);
			if (null == salaryStdItemEntity) {
				return;
			}
			itemIds = new ArrayList<>(10);
			itemIds.add(salaryStdItemEntity.getSalaryItemId());
			this.getModel().setValue(MULPROJECT_TYPE, salaryStdItemEntity.getSalaryItemId());
		}

		Chart chart = this.getControl(GRAPH);
		// Same reflective swap of chartData as in the point-line builder, so series from a
		// previous selection do not carry over.
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class clazz = loader.loadClass("kd.bos.form.chart.Chart");
			// 将图表的数据对象替换为自定义图表数据
			Field chartDataField = clazz.getDeclaredField("chartData");
			ReflectionUtils.makeAccessible(chartDataField);
			chartDataField.set(chart, new CustomChartData());
		} catch (Exception exp) {
			throw new KDException(exp,
					new ErrorCode("SalaryStandGraphCustomChartData", exp.getMessage()));
		}

		setChartXaxisTick(chart, stdData.getGradeEntities());
		setChartYaxisTick(chart, stdData);
		// Colors are keyed by all standard items, not only the selected ones.
		List<Long> standardItemIds = stdData.getItemEntities().stream()
				.filter(itemEntity -> SalaryItemLabelEnum.STANDARD == itemEntity.getItemLabel())
				.map(SalaryStdItemEntity::getSalaryItemId)
				.collect(Collectors.toList());
		Map<Long, HCDMColorHelper.Color> itemColorMap = buildItemColorMap(standardItemIds);

		// 要显示的薪酬项，也是堆叠值
		for (int itemIndex = 0; itemIndex < itemIds.size(); itemIndex++) {
			// itemIndex is the item's position in the selection. The range-bar label formatter
			// path uses it to compute that item's series offset, so the order of this list must
			// match the order series are created.
			Long itemId = itemIds.get(itemIndex);
			SalaryStdItemEntity salaryStdItemEntity = stdData.getItemEntities().stream()
					.filter(itemEntity -> itemId.equals(itemEntity.getSalaryItemId())).findFirst().orElse(null);
			// An id that is not among the item entities ends the whole build at this point, before
			// legend, refresh and updateView.
			if (null == salaryStdItemEntity) {
				return;
			}
			setOneItemBarChartData(chart, stdData, salaryStdItemEntity, itemColorMap.get(itemId), itemIndex);
		}
		setBarChartLegend(stdData, itemIds, chart);
		chart.refresh();
		chart.setMerge(false);
		this.getView().updateView(GRAPH);
		this.getView().updateView(MULPROJECT_TYPE);
	}

	/**
	 * Every standard item is mapped to the same BLUE base color, so items differ only by the
	 * per-rank shades HCDMColorHelper derives from it.
	 */
	private Map<Long, HCDMColorHelper.Color> buildItemColorMap(List<Long> standardItemIds) {
		Map<Long, HCDMColorHelper.Color> colorMap = Maps.newHashMapWithExpectedSize(standardItemIds.size());
		int size = standardItemIds.size();
		for (int i = 0; i < size; i++) {
			colorMap.put(standardItemIds.get(i), HCDMColorHelper.Color.BLUE);
		}
		return colorMap;
	}

	/**
	 * 设置柱形图的图例，图例隐藏
	 *
	 * @param stdData
	 * @param itemIds
	 * @param chart
	 */
	@SuppressWarnings("unused")
	private void setBarChartLegend(SalaryStandardEntryData stdData, List<Long> itemIds, Chart chart) {
		// The legend is configured but hidden, with selection disabled.
		chart.setShowLegend(false);
		chart.setLegendPropValue("itemWidth", 8);
		chart.setLegendPropValue("itemHeight", 8);
		chart.setLegendPropValue("itemGap", 16); // 图例间的间距
		chart.setLegendAlign(XAlign.center, YAlign.top); // 图例放置在正中
		chart.setLegendPropValue("selectedMode", Boolean.FALSE); // 使图例不能选择，收起展开
	}

	/**
	 * Categories come from grades sorted by gradeIndex. Every series data array in this class is
	 * built in that same grade order, so data index i lines up with category i.
	 */
	private Axis setChartXaxisTick(Chart chart, List<SalaryGradeEntity> gradeEntities) {
		// 创建x轴
		Axis xAxis = chart.createXAxis(SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME(), AxisType.category);

		// 坐标轴刻度不显示
		Map<String, Object> xAxisTick = new HashMap<>();
		// Tick marks are hidden; interval 0 keeps every grade name on the axis.
		xAxisTick.put("show", Boolean.FALSE);
		xAxisTick.put("interval", 0);
		xAxis.setPropValue("axisTick", xAxisTick);
		chart.setMargin(Position.right, "60px");

		Map map = new HashMap();
		map.put("color", "#212121");
		map.put("fontSize", "14px");
		xAxis.setPropValue("nameTextStyle", map);

		// Sorting uses gradeIndex, not list order, so the entry data may arrive in any order.
		List<SalaryGradeEntity> sortedGradeEntities = gradeEntities.stream()
				.sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex)).collect(Collectors.toList());
		xAxis.setCategorys(sortedGradeEntities.stream().map(SalaryGradeEntity::getGradeName).toArray(String[]::new));
		return xAxis;
	}

	private void setChartYaxisTick(Chart chart, SalaryStandardEntryData stdData) {
		// The axis name combines the table label and the monetary unit string from getYaxisName.
		Axis yAxis = chart.createYAxis(getYaxisName(stdData), AxisType.value);

		Map<String, Boolean> yAxisLine = new HashMap<>();
		yAxisLine.put("show", Boolean.FALSE);
		Map<String, Boolean> yAxisTick = new HashMap<>();
		yAxisTick.put("show", Boolean.FALSE);
		yAxis.setPropValue("axisLine", yAxisLine);
		yAxis.setPropValue("axisTick", yAxisTick);
		// y轴网格线变成虚线
		Map<String, Object> splitLine = new HashMap<>();
		// Split lines are drawn dotted in light grey, while the y axis line and ticks are hidden.
		Map<String, Object> lineStyle = new HashMap<>();
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		yAxis.setPropValue("splitLine", splitLine);
		// y轴名称样式
		Map map = new HashMap();
		// Padding is top, right, bottom, left in that order; only the bottom gets space, between
		// the axis name and the plot.
		int[] padding = { 0, 0, 20, 0 };
		map.put("padding", padding);
		map.put("color", "#999999");
		map.put("fontSize", "12px");
		map.put("align", "left");
		yAxis.setPropValue("nameTextStyle", map);
	}

	/**
	 * 设置堆叠条形图，一个薪酬项一条数据
	 *
	 * @param chart
	 * @param stdData
	 */
	private void setOneItemBarChartData(Chart chart, SalaryStandardEntryData stdData,
			SalaryStdItemEntity salaryStdItemEntity, HCDMColorHelper.Color color, int itemIndex) {
		// With no grades there is no category axis content, so no series are created for this
		// item.
		List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
		List<SalaryRankEntity> rankEntities = stdData.getRankEntities();
		if(CollectionUtils.isEmpty(gradeEntities)) {
			return;
		}
		
		// Only the ranks this item uses are kept in sortedRankEntities. Both the range bars and
		// the assist bar's first rank come from this filtered list.
		Map<Long, Set<Long>> itemUseStdRankMap = SalaryStandardPageInteractionHelper
				.getItemUseStdRankMap(Collections.singletonList(salaryStdItemEntity), rankEntities);
		Set<Long> curItemUseRankIds = itemUseStdRankMap.get(salaryStdItemEntity.getSalaryItemId());

		List<SalaryGradeEntity> sortedGradeEntities = gradeEntities.stream()
				.sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex)).collect(Collectors.toList());
		List<SalaryRankEntity> sortedRankEntities = rankEntities.stream()
				.filter(rankEntity -> curItemUseRankIds.contains(rankEntity.getRankId()))
				.sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex)).collect(Collectors.toList());
		// 排序后的
		List<Long> sortedGradeIds = sortedGradeEntities.stream().map(SalaryGradeEntity::getGradeId)
				.collect(Collectors.toList());
		List<Long> sortedRankIds = sortedRankEntities.stream().map(SalaryRankEntity::getRankId)
				.collect(Collectors.toList());

		// Median points are the rows whose rank id is the median constant. They are ordered by
		// grade position, so the scatter data follows the x categories.
		List<SalaryStdDataEntity> medianEntities = stdData.getStdDataEntities().stream() //
				.filter(entity -> salaryStdItemEntity.getSalaryItemId().equals(entity.getItemId()))
				.filter(entity -> SalaryStandardConstants.S_RANK_MEDIANVALUE.equals(entity.getRankId()))
				.filter(entity -> sortedGradeIds.contains(entity.getGradeId()))
				.sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeId())))
				.collect(Collectors.toList());

		// This filter keeps rows with null or 0 rank alongside the used ranks, so an item without
		// ranks still has data.
		List<SalaryStdDataEntity> filterStdDataList = filterStdDataByItemGradeRank(stdData, salaryStdItemEntity,
				sortedGradeIds, sortedRankIds);

		// 按薪级排序
		List<SalaryStdDataEntity> stdDataListSortByGradeId = filterStdDataList.stream()
				.sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeId())))
				.collect(Collectors.toList());
		// 按薪等 薪档 排序
		List<SalaryStdDataEntity> stdDataListSortByRankId = filterStdDataList.stream()
				.sorted(Comparator.comparingInt(entity -> sortedRankIds.indexOf(entity.getRankId())))
				.collect(Collectors.toList());
		// If no data remains for this item, nothing is added. Not even the assist bar or tooltip
		// is created.
		if (CollectionUtils.isEmpty(stdDataListSortByGradeId)) {
			return;
		}

		// 添加宽带化辅助柱
		Map<Long, List<SalaryStdDataEntity>> gradeIdDataMap = stdDataListSortByRankId.stream()
				.collect(Collectors.groupingBy(SalaryStdDataEntity::getGradeId));
		// Grouping the rank-sorted rows by grade keeps each grade's rows in rank order. The list
		// is then laid out in grade order, so gradeRankDataList.get(i) holds grade i's rows
		// ordered by rank.
		List<List<SalaryStdDataEntity>> gradeRankDataList = Lists
				.newArrayListWithExpectedSize(gradeIdDataMap.size());
		for (Long gradeId : sortedGradeIds) {
			gradeRankDataList.add(gradeIdDataMap.get(gradeId));
		}

		// One assist value per grade; grades left null become empty data points in
		// createAssistBarSeries.
		BigDecimal[] dataArray = new BigDecimal[sortedGradeIds.size()];
		int scale = stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
		getFirstRankAssistBarData(stdDataListSortByGradeId, sortedRankIds, dataArray, gradeRankDataList);
		createAssistBarSeries(salaryStdItemEntity.getItemName(), chart, dataArray, scale);

		// 设置柱形图中的数据
		// 给范围bar上色，无薪档时按一种颜色处理
		int colorSize = sortedRankEntities.size() == 0 ? 1 : sortedRankEntities.size();
		// One color per range rank, with at least one. colors.get(rankIndex) in the range loop
		// needs this size to be no smaller than the number of bars drawn.
		List<String> colors = HCDMColorHelper.getColors(
				new HCDMColorHelper.ColorParam(salaryStdItemEntity.getItemName(), colorSize, color, "#"));
		String sign = stdData.getStdBaseEntity().getCurrencyEntity().getSign();
		setChartWithGradeRankData(chart, stdData, salaryStdItemEntity, itemIndex, sortedGradeEntities,
				sortedRankEntities, medianEntities, stdDataListSortByGradeId, gradeRankDataList, colors, sign);

		// 柱形图 悬浮提示
		setBarChartToolTip(chart, sign);
	}

	private static void setBarChartToolTip(Chart chart, String sign) {
		// 柱形图 悬浮提示
		chart.addTooltip("trigger", "item");
		// All bar series of all items share this one tooltip. It is set again for each item, with
		// the same formatter.
		chart.setShowTooltip(true);
		// The JavaScript formatter chooses its layout by isScatter in the point's data map. Range
		// bars, with isScatter null, show item name, grade-rank span and range. Median points,
		// with isScatter 1, show item name and the value with currency sign. The %s slots are
		// filled by the String.format call below.
		String formatter = "function (params){var html ='';if(params.data.title != undefined && params.data.isScatter == null){html ='<div style=\"clear: both\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">'+params.data.title+'</p></div><div style=\"clear: both;border-bottom:1px solid White;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-bottom:4px;margin-top:4px;\">'+params.data.gradeRankVal+'</p></div><div style=\"clear: both;border-bottom:1px solid White;\"><p style=\"float:left;margin-top:4px;\">'+params.data.displayName+'：</p><p style=\"float:right;margin-top:4px;\">'+params.data.hoverVal+'</p></div>';"
				+ "}else if(params.data.title != undefined && params.data.isScatter == 1){html ='<div style=\"clear: both\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">'+params.data.title+'</p></div><div style=\"clear: both;border-bottom:1px solid White;\"><p style=\"float:left;margin-top:4px;\">'+params.data.displayName+'：</p><p style=\"float:right;margin-top:4px;\">%s'+params.data.hoverVal+'</p></div>';"
				+ "} return html;}";
		// Arguments fill the slots in order: item label, grade-rank label, item label again for
		// the scatter branch, then the currency sign placed before the hover value.
		String format = String.format(formatter, SalaryStandardConstants.SALARY_STD_ITEM(),
				SalaryStandardConstants.FORM_STATIC_GRADE_RANK_FIELD_NAME(),
				SalaryStandardConstants.SALARY_STD_ITEM(),sign);
		List<Object> toolTipFuncPath = new ArrayList<>();
		chart.addTooltip("formatter", format);
		toolTipFuncPath.add("tooltip");
		toolTipFuncPath.add("formatter");
		chart.addFuncPath(toolTipFuncPath);
	}

	private void setChartWithGradeRankData(Chart chart, SalaryStandardEntryData stdData,
			SalaryStdItemEntity salaryStdItemEntity, int itemIndex, List<SalaryGradeEntity> sortedGradeEntities,
			List<SalaryRankEntity> sortedRankEntities, List<SalaryStdDataEntity> medianEntities,
			List<SalaryStdDataEntity> stdDataListSortByGradeId, List<List<SalaryStdDataEntity>> gradeRankDataList,
			List<String> colors, String sign) {
		int rankSize = sortedRankEntities.size();// 薪档
		// 货币为空时精度默认为2
		int amountScale = stdData.getStdBaseEntity().getCurrencyEntity() == null ? 2
				: stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();// 标准值精度处理
		// Grouping the grade-sorted rows by rank id gives, for each rank, its values in grade
		// order. A row with no rank is grouped under 0, which the single-bar branch looks up.
		Map<Long, List<SalaryStdDataEntity>> rankIdDataMap = stdDataListSortByGradeId.stream()
				.collect(Collectors.groupingBy(SalaryStdDataEntity::getRankId));
		// With zero or one rank there is no span between ranks, so a single thin bar per grade
		// marks the value instead of a range.
		if (rankSize == 0 || rankSize == 1) { // 没有或只有一个薪档时，画1个长条图
			SalaryRankEntity rankEntity = sortedRankEntities.isEmpty() ? null : sortedRankEntities.get(0);
			// Rank id 0 matches the rows filterStdDataByItemGradeRank keeps for items with no
			// rank.
			Long rankId = rankEntity == null ? Long.valueOf("0") : rankEntity.getRankId();
			String rankName = rankEntity == null ? "" : rankEntity.getRankName();
			BigDecimal[] rankData = rankIdDataMap.get(rankId).stream().map(SalaryStdDataEntity::getMin)
					.toArray(BigDecimal[]::new);
			// 设置bar图中的数据
			BigDecimal[] chartValueData = new BigDecimal[rankData.length];
			String[] hoverChartData = new String[rankData.length];
			String[] hoverGradeRankData = new String[rankData.length];
			String[] labelData = new String[rankData.length];
			getOneBarChartData(rankData, gradeRankDataList, chartValueData, hoverChartData, hoverGradeRankData,
					labelData, rankName, sortedGradeEntities, sign, amountScale);
			List<Object> datas = assembleChartData(Arrays.asList(chartValueData), Arrays.asList(hoverChartData),
					Arrays.asList(labelData), Arrays.asList(hoverGradeRankData), salaryStdItemEntity.getItemName(),
					SalaryStandardConstants.SALARY_STD_RANGE(), null, amountScale);
			createBarSeries(chart, salaryStdItemEntity, colors, rankName, datas, itemIndex);
		} else {
			// The last rank gets no series of its own: each bar spans from rank i to the next
			// filled rank, so the top rank is only an upper bound. Three ranks give two stacked
			// bars.
			for (int rankIndex = 0; rankIndex < rankSize - 1; rankIndex++) {
				// 依次根据薪档获取数据
				SalaryRankEntity rankEntity = sortedRankEntities.get(rankIndex);
				// A rank with no rows for this item is skipped. No series is created for it, which
				// shifts the later series positions.
				List<SalaryStdDataEntity> salaryStdDataEntities = rankIdDataMap.get(rankEntity.getRankId());
				if (salaryStdDataEntities == null || salaryStdDataEntities.isEmpty()) {
					continue;
				}
				BigDecimal[] rankData = salaryStdDataEntities.stream().map(SalaryStdDataEntity::getMin)
						.toArray(BigDecimal[]::new);
				// 设置bar图中的数据
				BigDecimal[] chartValueData = new BigDecimal[rankData.length];
				String[] hoverChartData = new String[rankData.length];
				String[] hoverGradeRankData = new String[rankData.length];
				String[] labelData = new String[rankData.length];
				getBarChartData(rankIndex, rankData, gradeRankDataList, chartValueData, hoverChartData,
						hoverGradeRankData, labelData, sortedRankEntities, sortedGradeEntities, sign, amountScale);
				List<Object> datas = assembleChartData(Arrays.asList(chartValueData), Arrays.asList(hoverChartData),
						Arrays.asList(labelData), Arrays.asList(hoverGradeRankData), salaryStdItemEntity.getItemName(),
						SalaryStandardConstants.SALARY_STD_RANGE(), null, amountScale);
				BarSeries barSeries = chart.createBarSeries(rankEntity.getRankName());
				barSeries.setBarWidth("32px");
				// Stacking by item name puts these bars on top of the transparent assist series,
				// which uses the same stack key.
				barSeries.setPropValue("stack", salaryStdItemEntity.getItemName());
				barSeries.setPropValue("data", datas);
				barSeries.setItemColor(colors.get(rankIndex));

				setEmphasisItemStyle(barSeries, colors.get(rankIndex));

				// Labels are hidden on every range bar except the topmost one, which shows the
				// upper value of the whole range.
				barSeries.setLabel(setLabelVisible(Boolean.FALSE));
				if (rankIndex == rankSize - 2) {
					kd.bos.form.chart.Label label1 = getLabelByPosition(Position.top, "3");
					String formatter = "function(param){return param.data.labelVal}";
					label1.setFormatter(formatter);
					barSeries.setLabel(label1);
					List<Object> seriesLabelFuncPath = new ArrayList<>();
					seriesLabelFuncPath.add("series");
					// Each item adds rankSize+1 series: one assist, rankSize-1 range bars and one
					// median scatter. The top bar sits at offset rankSize-1 within them. With
					// rankSize 3 and itemIndex 1, item 0 takes series 0 to 3 and this bar is
					// series 4*1+2 = 6.
					int index = (rankSize + 1) * itemIndex + (rankSize - 1); // (rankSize+1)是因为有一个辅助数据系列 ,最后的1是新加一个薪酬标准值
					seriesLabelFuncPath.add(String.valueOf(index));
					seriesLabelFuncPath.add("label");
					seriesLabelFuncPath.add("normal");
					seriesLabelFuncPath.add("formatter");
					chart.addFuncPath(seriesLabelFuncPath);
				}
			}

			// Median points are added after the range bars so they sit last in this item's block
			// of series, matching the offset arithmetic above.
			createMedianBar(chart, salaryStdItemEntity, medianEntities,
					stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
		}
	}

	private void createBarSeries(Chart chart, SalaryStdItemEntity salaryStdItemEntity, List<String> colors,
			String rankName, List<Object> datas, int itemIndex) {
		BarSeries barSeries;
		// The series is named after the rank, or empty when there is none, and stacked on the item
		// name over its assist bar.
		barSeries = chart.createBarSeries(rankName);
		barSeries.setBarWidth("32px");
		barSeries.setPropValue("stack", salaryStdItemEntity.getItemName());
		barSeries.setPropValue("data", datas);
		barSeries.setItemColor(colors.get(0));

		setEmphasisItemStyle(barSeries, colors.get(0));

		barSeries.setLabel(setLabelVisible(Boolean.FALSE));
		kd.bos.form.chart.Label label1 = getLabelByPosition(Position.top, "3");
		String formatter = "function(param){return param.data.labelVal}";
		label1.setFormatter(formatter);
		List<Object> seriesLabelFuncPath = new ArrayList<>();
		seriesLabelFuncPath.add("series");
		// Each single-bar item adds an assist series and this bar, so the bar sits right after
		// its item's assist series, where this label formatter is registered.
		seriesLabelFuncPath.add(String.valueOf(2 * itemIndex + 1));
		seriesLabelFuncPath.add("label");
		seriesLabelFuncPath.add("normal");
		seriesLabelFuncPath.add("formatter");
		chart.addFuncPath(seriesLabelFuncPath);
		barSeries.setLabel(label1);
	}

	private static List<SalaryStdDataEntity> filterStdDataByItemGradeRank(SalaryStandardEntryData stdData,
			SalaryStdItemEntity salaryStdItemEntity, List<Long> sortedGradeIds, List<Long> sortedRankIds) {
		return stdData.getStdDataEntities().stream() //
				.filter(entity -> salaryStdItemEntity.getSalaryItemId().equals(entity.getItemId()))
				.filter(entity -> sortedGradeIds.contains(entity.getGradeId())).filter(entity -> {
					// Rows without a rank, null or 0, always pass; ranked rows pass only if their
					// rank is in the given list.
					if (entity.getRankId() == null || 0L == entity.getRankId()) {
						return true;
					} else {
						return sortedRankIds.contains(entity.getRankId());
					}
				}).collect(Collectors.toList());
	}

	private void createMedianBar(Chart chart, SalaryStdItemEntity salaryStdItemEntity,
			List<SalaryStdDataEntity> medianEntities, int scale) {
		// Created as a bar series and then retyped to scatter. It joins no stack, so points are
		// drawn at their own value.
		BarSeries medianSeries = chart.createBarSeries(null);
		medianSeries.setPropValue("type", "scatter");
		medianSeries.setPropValue("symbolSize", 6); // 宽带化数据点直径
		medianSeries.setItemColor("#ffffff");
		medianSeries.setLabel(setLabelVisible(Boolean.FALSE));
		// 宽带化散列点数据
		List<BigDecimal> medianDecimals = medianEntities.stream().map(SalaryStdDataEntity::getMin)
				.collect(Collectors.toList());

		// Hover strings keep null values as null, while assembleChartData turns a null plotted
		// value into "0".
		List<String> medainStringList = new ArrayList<>();
		medianDecimals.forEach(bigDecimal -> {
			String string = null == bigDecimal ? null
					: bigDecimal.setScale(scale, HCDMConstants.ROUNDING_MODE).toPlainString();

			medainStringList.add(string);
		});

		// Label and grade-rank arrays are all null, and isScatter "1" selects the tooltip branch
		// that shows only the item and the median value.
		List<Object> objects = assembleChartData(medianDecimals,
				medainStringList, Arrays.asList(new String[medianDecimals.size()]),
				Arrays.asList(new String[medianDecimals.size()]), salaryStdItemEntity.getItemName(),
				SalaryStdGridFieldSeqEnum.MIDDLE_SEQ.getI18nName().loadKDString(), "1", scale);
		medianSeries.setPropValue("data", objects);
	}

	/**
	 * 获取宽带化辅助柱形图数据
	 *
	 * @param stdDataListSortByGradeId 排好序的标准数据
	 * @param sortedRankIds            薪档列的排序
	 * @param result                   结果
	 * @param gradeRankDataList
	 */
	private void getFirstRankAssistBarData(List<SalaryStdDataEntity> stdDataListSortByGradeId, List<Long> sortedRankIds,
			BigDecimal[] result, List<List<SalaryStdDataEntity>> gradeRankDataList) {
		// The assist height per grade is the value of the first rank that has data, falling back
		// to all rows when no rank matches.
		List<SalaryStdDataEntity> firstRankDataOnBroadBand = getFirstRankDataOnBroadBand(stdDataListSortByGradeId,
				sortedRankIds);
		if (firstRankDataOnBroadBand == null || firstRankDataOnBroadBand.isEmpty()) {
			return;
		}
		// Index k walks grades in the same order as gradeRankDataList, so result[k] is the assist
		// height of grade k.
		for (int k = 0; k < firstRankDataOnBroadBand.size(); k++) {
			BigDecimal min = firstRankDataOnBroadBand.get(k).getMin();
			List<SalaryStdDataEntity> rankDataList = gradeRankDataList.get(k);
			// 该薪级没有标准值数据时跳过
			if (!judgeHasEffectiveData(rankDataList)) {
				continue;
			}
			// When the first rank's value is missing in this grade, the scan starts from the
			// second row in rank order and uses the first non-null value. For example, ranks with
			// null, null and 120 give an assist height of 120.
			if (null == min) { // 该薪级首个薪档无数据时，取后面第一个非空值
				for (int i = 1; i < rankDataList.size(); i++) {
					BigDecimal minVal = rankDataList.get(i).getMin();
					if (minVal != null) {
						result[k] = minVal;
						break;
					}
				}
			} else {
				result[k] = min;
			}
		}
	}

	/**
	 * 获取宽带化下第一个有数据的薪档排序后的数据，都没有时取全部数据
	 *
	 * @param stdDataListSortByGradeId 排序后的标准数据
	 * @param sortedRankIds            排序后的薪档
	 * @return
	 */
	private List<SalaryStdDataEntity> getFirstRankDataOnBroadBand(
			List<SalaryStdDataEntity> stdDataListSortByGradeId, List<Long> sortedRankIds) {
		List<SalaryStdDataEntity> firstRankData = new ArrayList<>(10);
		// Empty input yields an empty list, so the caller leaves every assist value null.
		if (stdDataListSortByGradeId == null || stdDataListSortByGradeId.isEmpty()) {
			return firstRankData;
		}
		if (sortedRankIds == null || sortedRankIds.isEmpty()) {
			firstRankData.addAll(stdDataListSortByGradeId);
			return firstRankData;
		}
		Map<Long, List<SalaryStdDataEntity>> rankIdDataMap = stdDataListSortByGradeId.stream()
				.collect(Collectors.groupingBy(SalaryStdDataEntity::getRankId));
		// Ranks are tried in rank order, and all rows of the first rank that has any row are
		// returned, across all grades.
		for (Long sortedRankId : sortedRankIds) {
			List<SalaryStdDataEntity> salaryStdDataEntities = rankIdDataMap.get(sortedRankId);
			if (salaryStdDataEntities == null || salaryStdDataEntities.isEmpty()) {
				continue;
			} else {
				firstRankData.addAll(salaryStdDataEntities);
				break;
			}
		}
		if (firstRankData.isEmpty()) {
			firstRankData.addAll(stdDataListSortByGradeId);
		}
		return firstRankData;
	}

	/*
	 * 判断是否有标准值数据
	 */
	private boolean judgeHasEffectiveData(List<SalaryStdDataEntity> gradeDataEntityes) {
		// Returns true as soon as one row has a non-null value.
		int temp = 0;
		for (SalaryStdDataEntity dataEntity : gradeDataEntityes) {
			if (null != dataEntity.getMin()) {
				temp++;
			}
			if (temp >= 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置ECharts中series的高亮样式
	 *
	 * @param series
	 * @param color  series的高亮时的颜色
	 */
	private void setEmphasisItemStyle(Series series, String color) {
		// Builds emphasis.itemStyle.color so a highlighted bar keeps its own color.
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
		Map<String, Object> itemStyleMap = Maps.newHashMapWithExpectedSize(1);
		map.put("color", color);
		itemStyleMap.put("itemStyle", map);
		series.setPropValue("emphasis", itemStyleMap);
	}

	/**
	 * 组装series的data数据，数值按精度处理
	 *
	 * @param valueList 数据
	 */
	private List<Object> assembleChartData(List<BigDecimal> valueList, List<String> hoverValList,
			List<String> labelData, List<String> hoverGradeRankList, String itemName, String displayName,
			String isScatter, int scale) {
		// A null list or a size mismatch between values and hover strings yields no data points at
		// all. labelData and hoverGradeRankList are indexed without a size check.
		if (null == valueList || null == hoverValList || valueList.size() != hoverValList.size()) {
			return Lists.newArrayList();
		}
		List<Object> datas = new ArrayList<>(valueList.size());
		for (int i = 0; i < valueList.size(); i++) {
			Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(3);
			// A null value is plotted as "0"; other values are rounded to the currency precision
			// and written without exponent.
			String value = valueList.get(i) == null ? BigDecimal.ZERO.toPlainString()
					: valueList.get(i).setScale(scale, HCDMConstants.ROUNDING_MODE).toPlainString();
			// The map keys value, hoverVal, title, displayName, isScatter, labelVal and
			// gradeRankVal are what the JavaScript tooltip and label formatters read through
			// params.data.
			dataMap.put("value", value);
			dataMap.put("hoverVal", hoverValList.get(i));
			dataMap.put("title", itemName);
			dataMap.put("displayName", displayName);
			dataMap.put("isScatter", isScatter);
			dataMap.put("labelVal", labelData.get(i));
			dataMap.put("gradeRankVal", hoverGradeRankList.get(i));
			datas.add(dataMap);
		}
		return datas;
	}

	/**
	 * 设置单薪酬项目点折线图
	 *
	 * @param chart
	 * @param stdData
	 * @param salaryStdItemEntity
	 */
	private void setPointLineChartData(Chart chart, SalaryStandardEntryData stdData,
			SalaryStdItemEntity salaryStdItemEntity) {
		List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
		// Ranks come through GradeRankHelper.fetchStandardRank here, while the broadband path uses
		// the item's used ranks instead.
		List<SalaryRankEntity> rankEntities = GradeRankHelper.fetchStandardRank(stdData.getRankEntities());
		if (CollectionUtils.isEmpty(gradeEntities)) {
			return;
		}
		// 排序后的 关于薪等薪档及标准数据
		List<SalaryGradeEntity> sortedGradeEntities = gradeEntities.stream()
				.sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex)).collect(Collectors.toList());
		List<SalaryRankEntity> sortedRankEntities = rankEntities.stream()
				.sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex)).collect(Collectors.toList());
		List<Long> sortedGradeIds = sortedGradeEntities.stream().map(SalaryGradeEntity::getGradeId)
				.collect(Collectors.toList());
		List<Long> sortedRankIds = sortedRankEntities.stream().map(SalaryRankEntity::getRankId)
				.collect(Collectors.toList());

		SalaryStandardBaseEntity salaryStandardBaseEntity = stdData.getStdBaseEntity();
		String sign = salaryStandardBaseEntity.getCurrencyEntity().getSign();
		int scale = salaryStandardBaseEntity.getCurrencyEntity().getAmtPrecision();// 标准精度处理
		// Flag 1 draws one line per rank and flag 0 draws one line for the item. Any other value
		// draws no line, but the tooltip below is still set.
		if (salaryStdItemEntity.getItemIsUseSalaryRank() == 1) { // 使用薪档则拆分多条线
			List<SalaryStdDataEntity> salaryStdDataEntities = filterStdDataByItemGradeRank(stdData, salaryStdItemEntity,
					sortedGradeIds, sortedRankIds);
			List<SalaryStdDataEntity> stdDataEntities = salaryStdDataEntities.stream()
					.sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeId())))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(stdDataEntities)) {
				return;
			}
			// Grouping the grade-sorted rows keeps each rank's values in grade order, matching the
			// x categories.
			Map<Long, List<SalaryStdDataEntity>> dataEntityByRankIdentity = stdDataEntities.stream()
					.collect(Collectors.groupingBy(SalaryStdDataEntity::getRankId));
			for (int i = 0; i < sortedRankEntities.size(); i++) {
				SalaryRankEntity rankEntity = sortedRankEntities.get(i);
				List<SalaryStdDataEntity> dataEntities = dataEntityByRankIdentity.get(rankEntity.getRankId());
				// A rank with no rows for this item gets no line, but its color slot i is still
				// used up, so colors stay tied to rank position.
				if (CollectionUtils.isEmpty(dataEntities)) {
					continue;
				}
				LineSeries series = chart.createLineSeries(rankEntity.getRankName());
				series.setItemColor(COLORS_NINE[i % COLORS_NINE.length]);
				series.setPropValue("symbol", "emptyCircle");
				List<String> datas = getChartDataString(dataEntities, sortedGradeIds, scale);
				series.setPropValue("data", datas);

				// Setting emphasis focus to series highlights the hovered line.
				Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
				map.put("focus", "series");
				series.setPropValue("emphasis", map);
			}

		} else if (salaryStdItemEntity.getItemIsUseSalaryRank() == 0) { // 不使用薪档则一条线
			List<SalaryStdDataEntity> salaryStdDataEntities = filterStdDataByItemGradeRank(stdData, salaryStdItemEntity,
					sortedGradeIds, sortedRankIds);

			List<SalaryStdDataEntity> dataEntities = salaryStdDataEntities.stream()
					.sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeId())))
					.collect(Collectors.toList());

			// The single line is named after the item, and its legend entry shows that name.
			LineSeries series = chart.createLineSeries(salaryStdItemEntity.getItemName());
			series.setItemColor(COLORS_NINE[0]);
			series.setPropValue("symbol", "emptyCircle");

			List<String> datas = getChartDataString(dataEntities, sortedGradeIds, scale);
			series.setPropValue("data", datas);
		}
		// Point tooltips trigger per item. params.name is the grade category and params.value is
		// the point value, shown after the currency sign.
		chart.addTooltip("trigger", "item");
		String format;
		if (salaryStdItemEntity.getItemIsUseSalaryRank() == 0) {
			String formatter = "function (params) {return '<div style=\"clear: both\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">%s</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-bottom:4px;margin-top:4px;\">'+params.name+'</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-top:4px;\">%s'+params.value+'</p></div>';"
					+ "}";
			format = String.format(formatter,
					SalaryStandardConstants.SALARY_STD_ITEM(), salaryStdItemEntity.getItemName(),
					SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME(),
					SalaryStandardConstants.SALARY_STD_AMOUNT(), sign);
		} else {
			// The ranked variant appends params.seriesName, the rank line's name, to the grade so
			// the tooltip shows grade and rank together.
			String formatter = "function (params) {return '<div style=\"clear: both;\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">%s</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-bottom:4px;margin-top:4px;\">'+params.name+params.seriesName+'</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-top:4px;\">%s'+params.value+'</p></div>';"
					// params.name代表薪等，params.seriesName代表薪档
					+ "}";
			format = String.format(formatter, SalaryStandardConstants.SALARY_STD_ITEM(), salaryStdItemEntity.getItemName(),
					SalaryStandardConstants.FORM_STATIC_GRADE_RANK_FIELD_NAME(),
					SalaryStandardConstants.SALARY_STD_AMOUNT(), sign);
		}

		List<Object> toolTipFuncPath = new ArrayList<>();
		chart.addTooltip("formatter", format);
		toolTipFuncPath.add("tooltip");
		toolTipFuncPath.add("formatter");
		chart.addFuncPath(toolTipFuncPath);
		chart.setShowTooltip(true);
	}

	/**
	 * 点折线图数据
	 *
	 * @param dataEntities
	 * @param sortedGradeIds
	 * @param scale
	 * @return
	 */
	private List<String> getChartDataString(List<SalaryStdDataEntity> dataEntities, List<Long> sortedGradeIds, int scale) {
		// One value per grade, in the categories' order, so a grade without one gets an empty point.
		// Values are rounded to the currency precision. A null value stays null in the line data
		// rather than becoming zero.
		List<BigDecimal> bigDecimals = sortedGradeIds.stream().map(gradeId -> dataEntities.stream()
				.filter(entity -> gradeId.equals(entity.getGradeId())).findFirst().map(SalaryStdDataEntity::getMin).orElse(null))
				.collect(Collectors.toList());

		List<String> datas = Lists.newArrayListWithExpectedSize(bigDecimals.size());
		bigDecimals.stream().forEach(bigDecimal -> {
			String string = null == bigDecimal ? null
					: bigDecimal.setScale(scale, HCDMConstants.ROUNDING_MODE).toPlainString();
			datas.add(string);

		});
		return datas;
	}

	private SalaryStandardEntryData getSalaryStandardEntryData() {
		// Entry data is cached under the parent page's id, so this form has data only when opened
		// from a page that filled that cache.
		return SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
	}

	/**
	 * 向combo中传递值
	 *
	 * @param gradeComboItems
	 * @param keys
	 */
	private void setComboItems(List<ComboItem> gradeComboItems, String... keys) {
		// The same items go to every key given; a key with no control on this form is skipped.
		for (String key : keys) {
			ComboEdit comboEdit = this.getControl(key);
			if (comboEdit != null) {
				comboEdit.setComboItems(gradeComboItems);
			}
		}
	}

	/**
	 * 创建宽带化辅助图
	 *
	 * @param barName
	 * @param chart
	 * @param data
	 * @param scale
	 */
	private void createAssistBarSeries(String barName, Chart chart, BigDecimal[] data, int scale) {
		// The name is the item name plus "Assist", but the stack key is the plain item name, so
		// the item's range bars pile on top of this series.
		BarSeries barSeries = chart.createBarSeries(barName + "Assist");
		barSeries.setBarWidth("32px");
		List<Object> datas = Lists.newArrayListWithExpectedSize(data.length);
		for (int i = 0; i < data.length; i++) {
			Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(1);
			// A grade with no assist value becomes an empty data map rather than a zero, so no
			// assist height is drawn for it.
			if (null == data[i]) {
				datas.add(dataMap);
			} else {
				dataMap.put("value", data[i].setScale(scale, HCDMConstants.ROUNDING_MODE).toPlainString());
				datas.add(dataMap);
			}
		}
		barSeries.setPropValue("data", datas);

		// Fully transparent, so only the range bars above it are visible while keeping them raised
		// to the grade's lowest value.
		barSeries.setItemColor("rgba(0,0,0,0)");// 透明
		barSeries.setPropValue("stack", barName);

		kd.bos.form.chart.Label label = getLabelByPosition(Position.top, "-13");
		barSeries.setLabel(label);
	}

	/**
	 * 只有一个薪档时的柱形图数据，数值按精度处理
	 *
	 * @param rankData
	 * @param sortedGradeEntities
	 */
	private void getOneBarChartData(BigDecimal[] rankData, List<List<SalaryStdDataEntity>> gradeRankDataList,
			BigDecimal[] chartData, String[] hoverChartData, String[] hoverGradeRankData, String[] labelData,
			String curRankName, List<SalaryGradeEntity> sortedGradeEntities, String sign, int amountScale) {
		// Arrays are filled in place and indexed by grade position, so rankData must have no more
		// entries than there are sorted grades.
		if (null == rankData || null == gradeRankDataList) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < rankData.length; i++) {
			builder.setLength(0);
			String gradeName = sortedGradeEntities.get(i).getGradeName();
			BigDecimal curMin = rankData[i];
			String curMinValStr = "";
			if (curMin != null) {
				curMinValStr = curMin.setScale(amountScale, HCDMConstants.ROUNDING_MODE).toPlainString();
			}
			// A single space as label keeps the top-of-bar label blank.
			labelData[i] = " ";
			builder.append(sign).append(curMinValStr);
			hoverChartData[i] = builder.toString();

			// 薪等薪档
			builder.setLength(0);
			builder.append(gradeName).append(curRankName);
			hoverGradeRankData[i] = builder.toString();
			// Every grade gets the same small constant height rounded to the precision, so the
			// visible mark sits on top of the transparent assist bar at the grade's value. The
			// hover text carries the real amount.
			chartData[i] = BigDecimal.valueOf(0.03).setScale(amountScale,
					HCDMConstants.ROUNDING_MODE);
		}
	}

	/**
	 * 获取其中一个薪档数据，数值按精度处理
	 *
	 * @param rankIndex           薪档索引
	 * @param rankData            薪档下标准值数组
	 * @param gradeRankDataList   各薪级下的所有薪档数据
	 * @param chartData
	 * @param hoverChartData
	 * @param sortedRankEntities
	 * @param sortedGradeEntites
	 */
	private void getBarChartData(int rankIndex, BigDecimal[] rankData,
			List<List<SalaryStdDataEntity>> gradeRankDataList, BigDecimal[] chartData, String[] hoverChartData,
			String[] hoverGradeRankData, String[] labelData, List<SalaryRankEntity> sortedRankEntities,
			List<SalaryGradeEntity> sortedGradeEntites, String sign, int amountScale) {
		if (null == rankData || null == gradeRankDataList) {
			return;
		}
		// The bar for rank i spans from its value up to the next later rank that has a value,
		// skipping empty ranks.
		String curRankName = sortedRankEntities.get(rankIndex).getRankName();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < rankData.length; i++) {
			builder.setLength(0);
			String gradeName = sortedGradeEntites.get(i).getGradeName();
			// 该薪级下的所有薪档数组
			List<SalaryStdDataEntity> rankStdDatas = gradeRankDataList.get(i);
			BigDecimal curMin = rankData[i];
			if (null != curMin) {
				// 获取下一个有值的薪档
				for (int j = rankIndex + 1; j < rankStdDatas.size(); j++) {
					// The inner loop indexes the grade's rows and the sorted ranks with the same
					// j, so row positions in rankStdDatas are taken as rank positions.
					BigDecimal nextMin = rankStdDatas.get(j).getMin();
					String nextRankName = sortedRankEntities.get(j).getRankName();
					if (null != nextMin) {
						BigDecimal nextMinBigDecimal = nextMin.setScale(amountScale,
								HCDMConstants.ROUNDING_MODE);
						// The bar height is the difference to the next filled rank. For example,
						// with 100 and 150 the bar is 50 tall, starts at 100 via the stack, the
						// hover shows sign100~sign150 and the label is 150.
						chartData[i] = nextMin.subtract(curMin);
						builder.append(sign) //
								.append(curMin.setScale(amountScale, HCDMConstants.ROUNDING_MODE).toPlainString())
								.append('~').append(sign).append(nextMinBigDecimal.toPlainString());
						hoverChartData[i] = builder.toString();
						labelData[i] = nextMinBigDecimal.toPlainString();
						// 薪等薪档
						builder.setLength(0);
						builder.append(gradeName).append(curRankName).append('~').append(gradeName)
								.append(nextRankName);
						hoverGradeRankData[i] = builder.toString();
						break;
					} else {
						// 当前的rankIndex是倒数第二个薪档，且下一个薪档数据为null时，标签显示当前值
						if (null == nextMin && rankIndex == rankStdDatas.size() - 2
								&& judgeHasEffectiveData(rankStdDatas)) {
							// When the top range bar has no next value, the label falls back to
							// its own value so the stack still shows an upper figure.
							labelData[i] = curMin.setScale(amountScale, HCDMConstants.ROUNDING_MODE)
									.toPlainString();
						}
					}
				}
			} else {
				// 当前值为null且是倒数第二个薪档时，从后往前取第一个非空数据作为标签
				if (rankIndex == rankStdDatas.size() - 2 && judgeHasEffectiveData(rankStdDatas)) {
					// The backward scan stops before index 0, so only ranks after the first are
					// used as the label value when the current rank is empty.
					for (int j = rankStdDatas.size() - 1; j > 0; j--) {
						BigDecimal min = rankStdDatas.get(j).getMin();
						if (null != min) {
							labelData[i] = min.setScale(amountScale, HCDMConstants.ROUNDING_MODE)
									.toPlainString();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 根据设置的position来判断label的设置
	 *
	 * @param position
	 * @param distance
	 * @return
	 */
	private kd.bos.form.chart.Label getLabelByPosition(Position position, String distance) {
		// Distance is passed through as a string; callers use "3" for the top range label and
		// "-13" for the assist bar.
		kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
		label.setShow(true);
		label.setPosition(position);
		label.setColor("#999999");
		label.setDistance(distance);
		return label;
	}

	/**
	 * Returns a label that carries only the show flag; callers pass FALSE to hide a series'
	 * labels.
	 */
	private kd.bos.form.chart.Label setLabelVisible(Boolean flag) {
		kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
		label.setShow(flag);
		return label;
	}

	private String getYaxisName(SalaryStandardEntryData stdData) {
		StringBuilder sb = new StringBuilder();
		// The result reads as the table label, a space, the unit label, a full-width colon and the
		// monetary unit string built from the base entity.
		String moneyaryUnitStr = EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity());
		sb.append(SalaryStandardConstants.SALARY_STD_TABLE()).append(' ')
				.append(SalaryStandardConstants.UNIT()).append('：').append(moneyaryUnitStr);
		return sb.toString();
	}
}
