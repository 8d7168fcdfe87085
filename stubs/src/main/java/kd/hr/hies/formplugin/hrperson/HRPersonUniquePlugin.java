/* Stand-in for the platform: the HR import's plug-in that checks imported persons are unique; the stand-in runs no such check. */
package kd.hr.hies.formplugin.hrperson;

import kd.hr.impt.common.plugin.HRImportPlugin;

public class HRPersonUniquePlugin implements HRImportPlugin {
}
