package kd.swc.hcdm.formplugin.stdscm;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 标准成本-历史基础数据编辑页
 *
 */
public final class StdScmHisBaseDataEdit extends AbstractBasePlugIn {

}
