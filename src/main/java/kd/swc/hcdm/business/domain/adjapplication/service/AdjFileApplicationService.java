/*
 * Builds query filters for salary adjustment files and reads their adjustment records from
 * hcdm_decadjrecord. One method only returns a filter list that the caller can extend, one
 * collects the standard-table versions referenced by a file's records, and one groups a file's or
 * an assignment's records into per-date versions. The methods share no state, and the two that
 * read records query afresh on each call.
 */
package kd.swc.hcdm.business.domain.adjapplication.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案应用服务
 */
public class AdjFileApplicationService {

    /**
     * 调薪申请单添加人员时可选的档案：当前版本、已审核且未失效未废弃，在生效日期有效，属于申请单的组织
     */
    public List<QFilter> getAdjFileF7FilterForAdjBillAddPerson(Date effectiveDate, long orgId, String appId) {
        // The end-date condition accepts an end on or after the effective date or no end date at
        // all, so an open-ended file counts as valid; the list is wrapped in an ArrayList so it
        // stays modifiable.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("iscurrentversion", "=", "1"),
            new QFilter("status", "=", "C"), new QFilter("filestatus", "not in", Arrays.asList("A", "B", "D", "E")),
            new QFilter("bsed", "<=", effectiveDate),
            new QFilter("bsled", ">=", effectiveDate).or(new QFilter("bsled", "is null", null))));
        // An org id of 0 adds no org restriction.
        if (orgId != 0L) {
            filters.add(new QFilter("org", "=", orgId));
        }
        return filters;
    }

    /**
     * 档案的定调薪记录所用的标准表版本
     */
    public Set<Long> getSalaryStdVidByFileId(Long fileId) {
        Set<Long> stdIds = new HashSet<>();
        for (DynamicObject rec : new SWCDataServiceHelper("hcdm_decadjrecord").queryOriginalArray("salarystandard",
            new QFilter[] {new QFilter("adjfile", "=", fileId)})) {
            // Records with no standard read as 0 and are skipped; the set drops repeats across
            // records.
            if (rec.getLong("salarystandard") != 0L) {
                stdIds.add(rec.getLong("salarystandard"));
            }
        }
        return stdIds;
    }

    /**
     * 档案任职下的定调薪记录，按生效日期分组（新日期在前），每组一个版本；已删除的记录仅在显示删除时给出
     */
    public List<Map<Date, List<DynamicObject>>> getAllDateVersionByAssignmentWithQFilter(Long fileId, long assignmentId,
        boolean isShowLogicDelete, Object isHistoryPage, String appId, QFilter filter) {
        // With a nonzero assignment id the file id is ignored, and records of every file under
        // that assignment are read.
        QFilter byFile = assignmentId == 0L ? new QFilter("adjfile", "=", fileId) : new QFilter("adjfile.assignment", "=", assignmentId);
        QFilter deleted = isShowLogicDelete ? null : new QFilter("isdeleted", "=", false);
        // LinkedHashMap keeps the bsed desc order of the query, so groups come out newest first;
        // e.g. three records on two dates give two one-entry maps, the later date first.
        Map<Date, List<DynamicObject>> byDate = new LinkedHashMap<>();
        for (DynamicObject rec : new SWCDataServiceHelper("hcdm_decadjrecord").query("", new QFilter[] {byFile, deleted, filter}, "bsed desc")) {
            byDate.computeIfAbsent(rec.getDate("bsed"), d -> new ArrayList<>()).add(rec);
        }
        List<Map<Date, List<DynamicObject>>> versions = new ArrayList<>(byDate.size());
        byDate.forEach((date, recs) -> {
            Map<Date, List<DynamicObject>> version = new LinkedHashMap<>(1);
            version.put(date, recs);
            versions.add(version);
        });
        return versions;
    }
}
