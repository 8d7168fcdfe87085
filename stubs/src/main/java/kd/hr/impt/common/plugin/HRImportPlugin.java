/* Stand-in for the platform: the hooks of the HR import: before validators start, before the entity loads, before a basedata column is looked up. */
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }
}
