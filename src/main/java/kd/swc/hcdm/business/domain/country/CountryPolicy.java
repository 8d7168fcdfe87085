/*
 * Describes how a form reacts to a country/region change, and it is filled in fluently with
 * chained calls. errorInfoEnums maps each country field key to the confirmation message.
 * clearPolicies and refChanged map each referencing field to how and when it is cleared.
 * delAfterConfirm decides whether a confirm callback is attached at all. CountryHelper reads it
 * through the package-private getters.
 */
package kd.swc.hcdm.business.domain.country;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

/**
 * 国家/地区变更策略：哪个字段是国家/地区及其确认提示，确认后如何清理不一致的数据
 */
public final class CountryPolicy {

    /**
     * 清理方式：删除引用该数据的分录行，或只清空字段值
     */
    public enum ClearDataPolicyEnum {
        /**
         * COMMON_DELETE_ENTITY_REFERENCE deletes whole entry rows; DELETE_DATA_ONLY only empties
         * the field, and a header field is always just emptied.
         */
        COMMON_DELETE_ENTITY_REFERENCE, DELETE_DATA_ONLY
    }

    /**
     * Linked maps keep insertion order, so fields are cleared in the order they were added.
     */
    private final Map<String, HCDMErrInfoEnum> errorInfoEnums = new LinkedHashMap<>();
    private final Map<String, ClearDataPolicyEnum> clearPolicies = new LinkedHashMap<>();
    /**
     * Per field, true clears every value regardless of its country; false clears only values of
     * another country.
     */
    private final Map<String, Boolean> refChanged = new LinkedHashMap<>();
    /**
     * When false, the confirmation shows no callback and nothing is cleared or restored
     * afterwards.
     */
    private boolean delAfterConfirm;

    public static CountryPolicy createInstance() {
        return new CountryPolicy();
    }

    public CountryPolicy putErrorInfoEnum(String countryField, HCDMErrInfoEnum errInfoEnum) {
        errorInfoEnums.put(countryField, errInfoEnum);
        return this;
    }

    /**
     * @param refChanged true: the field is cleared as a whole, whatever the country of its data
     */
    public CountryPolicy putClearPolicy(String field, ClearDataPolicyEnum policy, boolean refChanged) {
        // Adding the same field again replaces both its policy and its flag.
        clearPolicies.put(field, policy);
        this.refChanged.put(field, refChanged);
        return this;
    }

    public CountryPolicy delAfterConfirm(boolean delAfterConfirm) {
        this.delAfterConfirm = delAfterConfirm;
        return this;
    }

    public CountryPolicy build() {
        // Returns the same mutable instance; nothing is copied or frozen.
        return this;
    }

    Map<String, HCDMErrInfoEnum> getErrorInfoEnums() {
        return errorInfoEnums;
    }

    Map<String, ClearDataPolicyEnum> getClearPolicies() {
        return clearPolicies;
    }

    boolean isRefChanged(String field) {
        // Fields never added default to false, meaning only mismatched data is cleared.
        return refChanged.getOrDefault(field, false);
    }

    boolean isDelAfterConfirm() {
        return delAfterConfirm;
    }
}
