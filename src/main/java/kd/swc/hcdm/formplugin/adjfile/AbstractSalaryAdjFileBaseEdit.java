/*
 * Empty abstract base that extends SWCDataBaseEdit and declares no members.
 */
package kd.swc.hcdm.formplugin.adjfile;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public abstract class AbstractSalaryAdjFileBaseEdit extends SWCDataBaseEdit {

}
