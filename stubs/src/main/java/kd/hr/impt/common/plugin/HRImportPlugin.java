/* Stand-in for the platform: the hooks of the HR import: before validators start, before the entity loads, before a basedata column is looked up; and the
 * other events of the HR import, in the order kd.bos.standin.Import runs them. */
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
    }

    default void afterParseBillData(AfterParseBillDataEventArgs args) {
    }

    default void beforeTempStoreInstore(BeforeTempStoreInstoreArgs args) {
    }

    default void afterLoadEntity(AfterLoadEntityEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void afterF7Matched(AfterF7MatchedEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
