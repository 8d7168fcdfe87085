/*
 * Backs a paged entry grid on the salary standard contrast view, where rows are produced by helper
 * classes instead of a bound data set. The grid is told which main page and grid-view page to read
 * from, and which grid type to use, through its setters. On the first row request it builds one
 * ContrastDataPrepareContext from those two views and keeps it for every later page. The grid type
 * then decides, for both row data and row count, whether the row-based or the grid-based Cartesian
 * helper answers.
 */
package kd.swc.hcdm.formplugin.salarystandard.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;
import kd.swc.hcdm.business.domain.salarystandard.grid.ContrastDataPrepareContext;
import kd.swc.hcdm.business.domain.salarystandard.helper.CartesianFetchDataForGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.CartesianFetchDataForRowHelper;

/**
 * @description: 薪酬标准调薪对比视图，对比数据预览Grid显示
 */
public class ContrastDataPreviewEntryGrid extends EntryGrid {
    private Long stdId = 0L;
    private String mainPageId = "";
    private String gridViewPageId = "";
    private String gridType = "hcdm_contrastgrid";

    private ContrastDataPrepareContext dataPreparecontext;

    /**
     * Always reports success without loading anything, because rows are served on demand by
     * getEntryDataEntities.
     */
    public boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    public DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        // The context is built once and reused. If the view is missing or either page id is still
        // empty, it stays null and null is passed to the helper.
        if (dataPreparecontext == null) {
            if (getView() != null && !StringUtils.isEmpty(mainPageId) && !StringUtils.isEmpty(gridViewPageId)) {
                IFormView mainView = getView().getView(mainPageId);
                IFormView gridView = getView().getView(gridViewPageId);
                dataPreparecontext = new ContrastDataPrepareContext(mainView,gridView,gridType);

            }
        }

        // The default type "hcdm_contrastgrid" uses the row helper. Any other type set through
        // setGridType uses the grid helper.
        if ("hcdm_contrastgrid".equals(gridType)){
            return CartesianFetchDataForRowHelper.getFormDataForGrid(startIndex, endIndex,dataPreparecontext);
        }

        return CartesianFetchDataForGridHelper.getFormDataForGrid(startIndex, endIndex,dataPreparecontext);
    }

    public int getRowCount() {
        // The count does not use the cached context. It asks the same helper chosen by gridType
        // directly, using the view and the two page ids.
        if ("hcdm_contrastgrid".equals(gridType)){
            return CartesianFetchDataForRowHelper.getMaxTotalRow(getView(),mainPageId,gridViewPageId);
        }
        return CartesianFetchDataForGridHelper.getMaxTotalRow(getView(),mainPageId,gridViewPageId);
    }


    public Long getStdId() {
        return stdId;
    }

    public void setStdId(Long stdId) {
        this.stdId = stdId;
    }

    public String getMainPageId() {
        return mainPageId;
    }

    public void setMainPageId(String mainPageId) {
        this.mainPageId = mainPageId;
    }

    public String getGridViewPageId() {
        return gridViewPageId;
    }

    public void setGridViewPageId(String gridViewPageId) {
        this.gridViewPageId = gridViewPageId;
    }

    public String getGridType() {
        return gridType;
    }

    public void setGridType(String gridType) {
        this.gridType = gridType;
    }

    public ContrastDataPrepareContext getDataPreparecontext() {
        return dataPreparecontext;
    }

    public void setDataPreparecontext(ContrastDataPrepareContext dataPreparecontext) {
        this.dataPreparecontext = dataPreparecontext;
    }
}
