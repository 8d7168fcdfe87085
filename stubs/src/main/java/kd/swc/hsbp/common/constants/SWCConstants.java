/* Stand-in for the platform: constants of the salary cloud. */
package kd.swc.hsbp.common.constants;

public interface SWCConstants {
    /** The business type of compensation decisions (CDM) on employee groups. */
    String BUSINESSTYPE_CDM = "2";
}
