/* Stand-in for the platform: the import's own validators that plug-ins may run handlers around. */
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    DATA_RULE_PERM_VALIDATOR
}
