/* Stand-in for the platform: the validator slots of an HR import, in the order they run within a role. */
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    DATA_RULE_PERM_VALIDATOR, EXISTS_VALIDATOR, CUSTOM_VALIDATOR
}
