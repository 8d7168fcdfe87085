/*
 * Base for list plugins that pin chosen columns. Before the list columns are built, it marks every
 * column whose list field key appears in the subclass's getFixFieldList as fixed. When the list is
 * opened as a lookup, the columns are left unchanged.
 */
package kd.swc.hcdm.formplugin;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public abstract class HCDMBaseFixedFieldListPlugin extends SWCDataBaseList{

    /**
     * Keys are compared by exact match with each column's list field key. A null list throws
     * NullPointerException as soon as any column is checked.
     */
    protected abstract List<String> getFixFieldList();

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        boolean isLookup = listShowParameter.isLookUp();
        if(isLookup)
        {
            return;
        }
        List<String> fixedFieldKeyList = this.getFixFieldList();
        List<IListColumn> columns = args.getListColumns();
        for(IListColumn iListColumn : columns)
        {
            String listFieldKey = iListColumn.getListFieldKey();
            if(fixedFieldKeyList.contains(listFieldKey))
            {
                iListColumn.setFixed(true);
            }
        }
    }

}
