/*
 * Runs licence checks for adjustment files through SWCCertCommonHelper. Per-file checks first map
 * each file id to the global person of its employee. They then send those persons to verifyCert
 * and map the returned failList back to files. verifyCertCount sends no persons, and
 * calPersonCertByFileId passes the same person ids to updateCert.
 */
package kd.swc.hcdm.business.domain.salaryadjfile;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.common.enums.AdjFileCertSceneEnum;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案许可校验：按档案的人员向许可服务校验，未通过时提示并拦截
 */
public final class AdjFileCertCommonHelper {

    /**
     * Application id passed with every licence call in this class.
     */
    private static final String APP_ID = "0VO5EV13=I9W";
    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private AdjFileCertCommonHelper() {
    }

    /**
     * 校验许可数量，未通过时提示并返回 false
     */
    public static boolean verifyCertCount(IFormView view) {
        // An empty person list asks for the overall count check.
        Map<String, Object> result = SWCCertCommonHelper.verifyCert(APP_ID, ADJ_FILE, Collections.emptyList());
        if (!passed(result)) {
            SWCCertCommonHelper.showWarningOrErrorTip(APP_ID, ADJ_FILE, view);
            return false;
        }
        return true;
    }

    /**
     * 档案人员许可校验未通过时提示并返回 true（需拦截）
     */
    public static boolean verifyExistFileNew(List<Long> fileIds, IFormView view, AdjFileCertSceneEnum scene) {
        // An empty map means no file failed, so nothing is blocked.
        if (verifyExistFileWithMsgMap(fileIds, scene).isEmpty()) {
            return false;
        }
        SWCCertCommonHelper.showWarningOrErrorTip(APP_ID, ADJ_FILE, view);
        return true;
    }

    /**
     * 许可校验未通过的档案及其提示
     */
    public static Map<Long, String> verifyExistFileWithMsgMap(Collection<Long> fileIds, AdjFileCertSceneEnum scene) {
        Map<Long, Long> personOfFile = queryGlobalPersonOfFile(fileIds);
        Map<Long, String> failed = new HashMap<>(personOfFile.size());
        // With no files, or none found, the result is empty and the licence service is not called.
        if (personOfFile.isEmpty()) {
            return failed;
        }
        Map<String, Object> result = verifyCertByGlobalPersonIds(personOfFile.values());
        // failList holds the person ids that failed, and the cast expects a Set.
        Set<?> failList = (Set<?>) result.get("failList");
        personOfFile.forEach((fileId, personId) -> {
            // Files that share a failing person all fail and each gets the same message.
            if (failList.contains(personId)) {
                failed.put(fileId, (String) result.get("message"));
            }
        });
        return failed;
    }

    public static Map<String, Object> verifyCertByGlobalPersonIds(Collection<Long> globalPersonIds) {
        return SWCCertCommonHelper.verifyCert(APP_ID, ADJ_FILE, globalPersonIds);
    }

    /**
     * 档案版本生效后，按档案人员重新占用许可
     */
    public static void calPersonCertByFileId(List<Long> fileBoIds) {
        SWCCertCommonHelper.updateCert(APP_ID, ADJ_FILE, queryGlobalPersonOfFile(fileBoIds).values());
    }

    private static boolean passed(Map<String, Object> result) {
        String message = (String) result.get("message");
        // Passing needs both an empty failList and no message; either one alone fails the check.
        return ((Collection<?>) result.get("failList")).isEmpty() && (message == null || message.isEmpty());
    }

    private static Map<Long, Long> queryGlobalPersonOfFile(Collection<Long> fileIds) {
        Map<Long, Long> personOfFile = new HashMap<>(16);
        // Null or empty input returns an empty map without a query.
        if (fileIds == null || fileIds.isEmpty()) {
            return personOfFile;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ADJ_FILE);
        for (DynamicObject file : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", fileIds)})) {
            // Files that share one person put repeated ids into values(), and these are passed on
            // as they are.
            personOfFile.put(file.getLong("id"), file.getLong("employee.globalperson.id"));
        }
        return personOfFile;
    }
}
