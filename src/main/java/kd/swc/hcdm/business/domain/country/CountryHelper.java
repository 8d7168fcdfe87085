/*
 * Keeps a form's base data consistent with the form's country/region. F7 pickers list only data of
 * the form's country or data without a country. When the country field changes, CountryRefChanged
 * on the plugin is asked for the references that no longer fit, the old value is cached in the
 * page cache and the user is asked to confirm. The confirm callback either restores the old
 * country or clears the mismatched data as the CountryPolicy dictates. propertyChangedForCountry
 * must therefore run before confirmCallBackForCountry for the same key, and both must get the same
 * policy.
 */
package kd.swc.hcdm.business.domain.country;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

/**
 * 国家/地区：基础资料按表单的国家/地区过滤，国家/地区变更时确认并清理不一致的数据
 */
public final class CountryHelper {

    private static final String COUNTRY = "country";
    /**
     * Prefix for the page-cache key holding a country field's previous id, suffixed with the field
     * key so several country fields can be pending at once.
     */
    private static final String CACHE_OLD_COUNTRY = "country_old_";

    private CountryHelper() {
    }

    /**
     * 表单未填国家/地区时提示并返回 true；否则给基础资料加上国家/地区过滤（不区分国家/地区的数据也可选）
     */
    public static boolean checkInvalidAndSetFilter(AbstractFormPlugin plugin, IDataEntityProperty property,
        String entityName, List<QFilter> qFilters, boolean showTip) {
        DynamicObject data = plugin.getView().getModel().getDataEntity();
        // Forms without a "country" property are read from "billcountry" instead; an empty
        // reference yields 0.
        long countryId = data.getLong(data.containsProperty(COUNTRY) ? "country.id" : "billcountry.id");
        if (countryId == 0L) {
            if (showTip) {
                plugin.getView().showTipNotification(HCDMErrInfoEnum.COMMON_COUNTRY_NOT_EXISTS.getMsg());
            }
            // True means the caller should stop (beforeF7SelectForCountry cancels the picker);
            // false means the filter was added.
            return true;
        }
        if (qFilters != null) {
            // Data with a null country stays selectable next to data of the form's country.
            qFilters.add(new QFilter(COUNTRY, "=", countryId).or(new QFilter(COUNTRY, "is null", null)));
        }
        return false;
    }

    /**
     * 国家/地区字段变更：有不一致的引用数据时记下原值并请用户确认
     */
    public static void propertyChangedForCountry(AbstractFormPlugin plugin, PropertyChangedArgs args, CountryPolicy policy) {
        String key = args.getProperty().getName();
        // Only fields registered through putErrorInfoEnum trigger the check; the plugin must also
        // implement CountryRefChanged to report the affected references.
        HCDMErrInfoEnum errInfo = policy.getErrorInfoEnums().get(key);
        if (errInfo == null || !(plugin instanceof CountryRefChanged)) {
            return;
        }
        StringJoiner info = ((CountryRefChanged) plugin).getChangedInfoOfRefField(false);
        // No mismatched references means there is nothing to confirm, and the new country is
        // simply kept.
        if (info.length() == 0) {
            return;
        }
        ChangeData change = args.getChangeSet()[0];
        // The previous id is cached as a string so the callback can restore it; an empty old value
        // becomes "0".
        plugin.getView().getPageCache().put(CACHE_OLD_COUNTRY + key,
            String.valueOf(DynamicObject.toLong(change.getOldValue())));
        // The callback id is the field key, and a listener is attached only when the policy asks
        // for clearing after confirmation.
        plugin.getView().showConfirm(errInfo.getMsg(info.toString()), MessageBoxOptions.YesNo,
            policy.isDelAfterConfirm() ? new ConfirmCallBackListener(key, plugin) : null);
    }

    /**
     * 确认后按清理策略删除或清空不一致的数据；取消则恢复原国家/地区
     */
    public static void confirmCallBackForCountry(AbstractFormPlugin plugin, MessageBoxClosedEvent evt, CountryPolicy policy) {
        String callBackId = evt.getCallBackId();
        // Callbacks from unrelated dialogs, or for fields not in this policy, are ignored.
        if (callBackId == null || !policy.getErrorInfoEnums().containsKey(callBackId)) {
            return;
        }
        String key = callBackId;
        IDataModel model = plugin.getView().getModel();
        String oldCountry = plugin.getView().getPageCache().get(CACHE_OLD_COUNTRY + key);
        // The cached value is removed before the outcome is checked, so each confirmation uses its
        // cached value only once.
        plugin.getView().getPageCache().remove(CACHE_OLD_COUNTRY + key);
        // Any answer other than Yes or OK counts as a cancel.
        if (evt.getResult() != MessageBoxResult.Yes && evt.getResult() != MessageBoxResult.OK) {
            model.beginInit();
            // A cached "0" or a missing entry restores an empty country, not id 0. The value is
            // set inside an init block and then updateView redraws the field.
            model.setValue(key, oldCountry == null || "0".equals(oldCountry) ? null : Long.valueOf(oldCountry));
            model.endInit();
            plugin.getView().updateView(key);
            return;
        }
        // Clearing compares against the newly confirmed country id, which is read back from the
        // model.
        long countryId = model.getDataEntity().getLong(key + ".id");
        // Fields are cleared in the order in which the policy registered them.
        policy.getClearPolicies().forEach((field, clearPolicy) -> clear(model, field, clearPolicy,
            policy.isRefChanged(field), countryId));
    }

    private static void clear(IDataModel model, String field, CountryPolicy.ClearDataPolicyEnum clearPolicy,
        boolean refChanged, long countryId) {
        // The property's parent type tells where the field lives: the bill header itself or an
        // entry entity.
        IDataEntityType owner = model.getProperty(field).getParent();
        String entry = owner == model.getDataEntityType() ? null : owner.getName();
        model.beginInit();
        if (entry == null) {
            // On the header, the value is cleared when the policy clears the whole field or when
            // the data belongs to another country.
            if (refChanged || isCountryChanged(countryId, model.getDataEntity().getDynamicObject(field))) {
                model.setValue(field, null);
            }
        } else {
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            // Rows are walked from the last one to the first, so deleting row i does not shift the
            // indexes of rows still to be visited.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (!refChanged && !isCountryChanged(countryId, rows.get(i).getDynamicObject(field))) {
                    continue;
                }
                // The delete policy removes the whole entry row; DELETE_DATA_ONLY only empties the
                // field in that row.
                if (clearPolicy == CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE) {
                    model.deleteEntryRow(entry, i);
                } else {
                    model.setValue(field, null, i);
                }
            }
        }
        model.endInit();
    }

    private static boolean isCountryChanged(long countryId, DynamicObject baseData) {
        if (baseData == null) {
            return false;
        }
        long dataCountryId = baseData.getLong("country.id");
        // Data without a country (id 0) never counts as changed. For example, with form country 5,
        // data of country 0 gives false and data of country 7 gives true.
        return dataCountryId != 0L && dataCountryId != countryId;
    }

    public static Map<HCDMErrInfoEnum, StringJoiner> getSortLinkedMap(List<HCDMErrInfoEnum> errInfoEnums) {
        // Groups are kept in the order of the given list, which becomes the line order of
        // getErrMsg.
        Map<HCDMErrInfoEnum, StringJoiner> map = new LinkedHashMap<>();
        errInfoEnums.forEach(e -> map.put(e, new StringJoiner("、")));
        return map;
    }

    /**
     * 基础资料的国家/地区与 countryId 不一致（或 refChanged）时，把它的名称记到 errInfoEnum 一组
     */
    public static boolean setErrMsgMap(long countryId, Map<HCDMErrInfoEnum, StringJoiner> errMsgMap,
        DynamicObject baseData, boolean refChanged, HCDMErrInfoEnum errInfoEnum) {
        // Null data is never recorded. When refChanged is true, any non-null data is recorded
        // whatever its country.
        if (baseData == null || !refChanged && !isCountryChanged(countryId, baseData)) {
            return false;
        }
        // The map must already hold a joiner for errInfoEnum, as built by getSortLinkedMap,
        // because get would otherwise return null here.
        errMsgMap.get(errInfoEnum).add(baseData.getString("name"));
        return true;
    }

    public static StringJoiner getErrMsg(Map<HCDMErrInfoEnum, StringJoiner> errMsgMap) {
        StringJoiner msg = new StringJoiner("\n");
        errMsgMap.forEach((e, names) -> {
            if (names.length() > 0) {
                // Each non-empty group becomes one line, its message filled with the joined names;
                // empty groups produce no line.
                msg.add(e.getMsg(names.toString()));
            }
        });
        return msg;
    }

    /**
     * 基础资料字段的 F7 交给表单插件过滤（插件在 beforeF7Select 里按国家/地区过滤）
     */
    public static void registerListenerForBaseData(AbstractFormPlugin plugin, List<String> fields) {
        for (String field : fields) {
            Object control = plugin.getView().getControl(field);
            // The plugin is added only to base data controls, only if it implements
            // BeforeF7SelectListener, and only once per control, so repeated calls do not register
            // it twice.
            if (control instanceof BasedataEdit && plugin instanceof BeforeF7SelectListener
                && !((BasedataEdit) control).getBeforeF7SelectListeners().contains(plugin)) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /**
     * 国家/地区为必录
     */
    public static void afterBindDataForCountry(AbstractFormPlugin plugin) {
        FieldEdit country = plugin.getView().getControl(COUNTRY);
        // Forms without a "country" control are left untouched.
        if (country != null) {
            country.setMustInput(true);
        }
    }

    /**
     * 所列字段的F7只列表单国家/地区的数据；未填国家/地区时提示并不打开
     */
    public static void beforeF7SelectForCountry(AbstractFormPlugin plugin, BeforeF7SelectEvent event, List<String> fieldKeys) {
        // Fields outside fieldKeys are skipped. For listed fields, the country filter is appended
        // to the event's custom filters, and the picker is cancelled when the form has no country.
        if (fieldKeys.contains(event.getProperty().getName())
            && checkInvalidAndSetFilter(plugin, event.getProperty(), null, event.getCustomQFilters(), true)) {
            event.setCancel(true);
        }
    }
}
