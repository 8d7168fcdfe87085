/* 定调薪确认模板：变量配置的分组 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entityservice;

/**
 * Holds only this constant; the private constructor blocks instances. queryTplVars filters
 * variable configurations by this group id.
 */
public final class AdjConfirmTemplateService {
    /** 定调薪确认模板变量分组 */
    public static final Long GROUP_ID_ADJ_CONFIRM_TPL = 1010L;

    private AdjConfirmTemplateService() {
    }
}
