/*
 * Sets up a decision-adjustment history import. After the user plugins load, it looks for a marker
 * plugin to choose between importing against adjustment files and importing without them. It then
 * appends the matching import plugins to the same list, so they take part in the later hooks of
 * this import. It also turns on sequential storage, limits loaded entities to rows whose isdeleted
 * is "0", and hands reference base-data queries to DecAdjCommonImportHelper.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;

/**
 * 导入前根据用户插件确定是否使用定调薪档案，并追加对应的导入插件
 */
public class DecAdjInfoHisHRImportPlugin implements HRImportPlugin {

 @Override
 public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
  HRImportPlugin.super.afterLoadUserPlugin(args);
  List<HRImportPlugin> userPlugin = args.getUserPlugin();
  // With no user plugins there is no marker to inspect, so no mode plugins are appended at all.
  if (CollectionUtils.isEmpty(userPlugin)) {
   return;
  }
  // A list that holds no marker plugin falls back to adjustment-file mode.
  Boolean isUseFile = Boolean.TRUE;
  // The first marker found decides the mode, and a later marker of the other kind is ignored.
  for (HRImportPlugin plugin : userPlugin) {
   if (plugin instanceof DecAdjInfoHisMarkUseAdjFilePlugin) {
    isUseFile = true;
    break;
   }
   if (plugin instanceof DecAdjInfoHisMarkNonAdjFilePlugin) {
    isUseFile = false;
    break;
   }
  }
  if (isUseFile) {
   userPlugin.add(new DecAdjInfoHisUseAdjFileHRImportPlugin());
  }
  else {
   // In non-file mode the relation-matching plugin is appended before the non-file plugin, so it
   // comes earlier in the list.
   userPlugin.add(new DecAdjInfoHisMatchEmpPosOrgRelHRImportPlugin());
   userPlugin.add(new DecAdjInfoHisNonAdjFileHRImportPlugin());
  }
 }

 @Override
 public void afterInitContext(AfterInitContextArgs args) {
  HRImportPlugin.super.afterInitContext(args);
  args.setEnableSequenceInstore(true);
 }

 /**
  * 只查询未删除的数据
  */
 @Override
 public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
  HRImportPlugin.super.beforeLoadEntity(args);
  args.getCommonFilters().add(new QFilter("isdeleted", "=", "0"));
 }

 @Override
 public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
  HRImportPlugin.super.beforeInitValidator(args);
 }

 @Override
 public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
  DecAdjCommonImportHelper.beforeQueryRefBd(args);
 }


 @Override
 public void beforeCallOperation(BeforeCallOperationEventArgs args) {
  HRImportPlugin.super.beforeCallOperation(args);
 }

}
