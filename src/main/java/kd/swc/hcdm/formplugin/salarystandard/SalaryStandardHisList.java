package kd.swc.hcdm.formplugin.salarystandard;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪酬标准表历史版本
 */
public class SalaryStandardHisList extends SWCDataBaseList {
}
