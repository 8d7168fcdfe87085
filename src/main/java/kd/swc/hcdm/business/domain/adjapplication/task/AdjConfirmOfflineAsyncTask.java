/* 线下反馈/上传附件的后台任务：按文件名挂附件、线下确认，并把进度写入应用缓存 hcdm */
package kd.swc.hcdm.business.domain.adjapplication.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entity.AdjConfirmProgressInfo;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Runs in the background under a request context captured at construction and returns nothing; the
 * outcome is read from the app cache under the key taskUuId_progress.
 */
public class AdjConfirmOfflineAsyncTask implements Runnable {

    private final RequestContext context;
    private final Map<String, Object> params;

    public AdjConfirmOfflineAsyncTask(RequestContext context, Map<String, Object> params) {
        this.context = context;
        this.params = params;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        ISWCAppCache cache = SWCAppCache.get((String) params.get("appNumber"));
        String key = params.get("taskUuId") + "_progress";
        // An existing progress entry is reused so fields set before the task ran are kept; a new
        // one is created only when the cache has none.
        AdjConfirmProgressInfo progress = cache.get(key, AdjConfirmProgressInfo.class);
        List<Long> personIds = (List<Long>) params.get("personIds");
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) params.get("attachmentData");
        AdjApprovalApplicationService service = new AdjApprovalApplicationService();
        List<Map<String, Object>> successList = new ArrayList<>();
        if (progress == null) {
            progress = new AdjConfirmProgressInfo();
        }
        try {
            // Attachments are handled before the offline confirmation; successList is passed in to
            // collect results and is stored in the progress only on success.
            if (attachments != null && !attachments.isEmpty()) {
                service.updateAttachment(personIds, attachments, successList);
            }
            // The operate type is compared case-insensitively; any other type only updates
            // attachments.
            if ("offlineconfirm".equalsIgnoreCase((String) params.get("operateType"))) {
                service.offlineConfirm(personIds);
            }
            progress.setAttachmentSuccessList(successList);
            progress.setFinish(personIds.size());
            progress.setIssuccess(true);
            progress.setMessage(ResManager.loadKDString("操作成功。", "AdjConfirmOfflineAsyncTask_0", "swc-hcdm-business"));
        } catch (Exception e) {
            progress.setIssuccess(false);
            progress.setMessage(e.getMessage());
        }
        // Status 1 is written on success and failure alike, and the entry is stored with a timeout
        // of 1800.
        progress.setStatus(1);
        cache.put(key, progress, 1800);
    }
}
