/*
 * List plugin for confirmation persons. On a row click it looks up each selected row's employee
 * name in hcdm_decadjconfirm and writes that name into the row's number field. The data provider
 * and bind hooks pass through to the base behaviour, and the column and package hooks do nothing,
 * so only the row click changes what the list carries.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class AdjConfirmPersonList extends SWCDataBaseList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider returns each page exactly as the base provider loads it for the requested
        // start and limit.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                //重写getData方法,可在这个方法里增加自己的逻辑处理
                return super.getData(start, limit);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

    }

    public void beforePackageData(BeforePackageDataEvent evt) {

    }

    /**
     * 批量反馈--选中行事件
     *
     * @param evt 行点击事件
     */
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        // Every selected row is handled, not only the clicked one, so a multi-row selection gets
        // one lookup per row.
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // The helper is built per selected row against hcdm_decadjconfirm, and the lookup asks
            // only for employee.name for that primary key.
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hcdm_decadjconfirm");
            DynamicObject dynamicObject = swcDataServiceHelper.queryOriginalOne("employee.name", primaryKeyValue);
            // A row with no matching record keeps the number it already had.
            if (dynamicObject != null) {
                listSelectedRow.setNumber(dynamicObject.getString("employee.name"));
            }

        }
    }
}
