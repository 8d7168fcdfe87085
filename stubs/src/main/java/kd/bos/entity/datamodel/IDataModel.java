/* Stand-in for the platform: the data model of an open form. */
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String key);

    int getEntryRowCount(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    int createNewEntryRow(String key);

    void deleteEntryRow(String key, int row);

    void deleteEntryRows(String key, int[] rows);

    void deleteEntryData(String key);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    int insertEntryRow(String key, int row);

    int[] batchCreateNewEntryRow(String key, int count);

    void updateEntryCache(DynamicObjectCollection rows);

    void updateCache();

    int getEntryCurrentRowIndex(String key);

    void createNewData();

    void putContextVariable(String key, Object value);

    boolean isDataLoaded();

    void batchInsertEntryRow(kd.bos.entity.property.EntryProp entryProp, int index, DynamicObjectCollection rows);

    <T> T getService(Class<T> type);



    Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] ids);

    void setValue(kd.bos.dataentity.metadata.IDataEntityProperty property, kd.bos.dataentity.entity.DynamicObject dataEntity, Object value);

    Object getContextVariable(String key);

    /** What changed in the model since it was loaded, as text (empty when nothing changed). */
    default String getChangeDesc() {
        return getDataChanged() ? "数据已修改。" : "";
    }
}
