/* Stand-in for the platform: the base of the salary cloud's edit plug-ins. */
package kd.swc.hsbp.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class SWCDataBaseEdit extends HRDataBaseEdit {
}
