/*
 * Marker plugin: its presence among the user plugins selects non-file mode. After context init it
 * puts isUseFile=false into the custom params, which the non-file plugins read in
 * beforeInitValidator.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt;

import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class DecAdjInfoHisMarkNonAdjFilePlugin implements HRImportPlugin {

 @Override
 public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
  HRImportPlugin.super.afterTemplateValidate(args);
 }

 @Override
 public void afterInitContext(AfterInitContextArgs args) {
  HRImportPlugin.super.afterInitContext(args);
  args.getCustomParams().put("isUseFile", false);
 }
}
