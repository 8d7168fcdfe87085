/* Stand-in for the platform: the validator slots of the entry import. */
package kd.hrmp.hies.multientry.common.enu;

public enum EntryValidatorEnum {
    DATA_RULE_PERM_VALIDATOR, CUSTOM_VALIDATOR
}
