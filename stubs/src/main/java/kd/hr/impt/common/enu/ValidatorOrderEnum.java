/* Stand-in for the platform: when a validator runs: BEFORE the others, DEFAULT (IGNORE: in its slot), AFTER all. */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, DEFAULT, IGNORE, AFTER
}
