/*
 * Marker plugin: its presence among the user plugins selects adjustment-file mode. It also records
 * isUseFile=true in the custom params that the later plugins read.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt;

import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class DecAdjInfoHisMarkUseAdjFilePlugin implements HRImportPlugin {

 @Override
 public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
  HRImportPlugin.super.afterTemplateValidate(args);
 }

 @Override
 public void afterInitContext(AfterInitContextArgs args) {
  HRImportPlugin.super.afterInitContext(args);
  args.getCustomParams().put("isUseFile", true);
 }
}
