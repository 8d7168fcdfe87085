/* Stand-in for the platform: when a validation handler runs: before or after the validator it is set on, or in its place. */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER, IGNORE
}
