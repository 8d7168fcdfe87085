/*
 * Maintains the contrast rows of step three of a standard table. It removes values that deleted
 * rows held, describes which contrast values a deletion loses, and merges rows that end up with
 * equal values. Removal pairs rows by rowIndex, and merging renumbers the surviving rows from 0.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.swc.hcdm.business.domain.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.domain.salarystandard.constraint.StandardTabConstrainManager;

/**
 * 标准表第三步对照数据的维护
 */
public final class ContrastDataHelper {

    private ContrastDataHelper() {
    }

    /** Removes from each contrast row the values that the deleted row of the same index holds. */
    public static void afterDelContrastRowData(List<ContrastRowDataEntity> rows, List<ContrastRowDataEntity> delRows,
        List<ContrastPropEntity> props) {
        for (ContrastRowDataEntity del : delRows) {
            for (ContrastRowDataEntity row : rows) {
                // Rows are paired by rowIndex, not by their position in the lists, so a deleted
                // row with no matching index changes nothing.
                if (row.getRowIndex() != del.getRowIndex()) {
                    continue;
                }
                for (Map.Entry<String, List<Object>> e : del.getPropValues().entrySet()) {
                    List<Object> values = row.getPropValues().get(e.getKey());
                    // Properties the row does not have are skipped, and removeAll drops every
                    // occurrence of each deleted value.
                    if (values != null) {
                        values.removeAll(e.getValue());
                    }
                }
            }
        }
    }

    /** One line per contrast property that loses values, naming them: "第三步对照属性-{property}：{values}". */
    public static String createRelationDetailMsg(StandardTabConstrainManager manager, DeleteResult result,
        IFormView view, boolean isCountry) {
        StringJoiner lines = new StringJoiner("\r\n");
        for (ContrastPropEntity prop : result.getProps()) {
            // Properties that lose no values are left out of the message.
            Set<Object> pks = result.getContrastPropDelPkIds().get(prop.getPropConfigId());
            if (pks == null || pks.isEmpty()) {
                continue;
            }
            StringJoiner names = new StringJoiner("、");
            for (Object pk : pks) {
                // Runs one query per value, and shows the raw primary key when no record matches
                // it.
                DynamicObject value = new SWCDataServiceHelper(prop.getEntityNumber()).queryOne(new QFilter[] {new QFilter("id", "=", pk)});
                names.add(value == null ? String.valueOf(pk) : value.getString("name"));
            }
            lines.add(ResManager.loadKDString("第三步对照属性-{0}：{1}", "ContrastDataHelper_0", "swc-hcdm-business",
                prop.getName(), names.toString()));
        }
        return lines.toString();
    }

    /**
     * Keeps the values of the current properties only; rows with the same values are merged into one with
     * the union of their ranges, rows left with nothing are dropped, and the rows are renumbered.
     */
    public static List<ContrastRowDataEntity> mergeContrastData(List<ContrastRowDataEntity> rows, List<ContrastPropEntity> props) {
        Map<String, ContrastRowDataEntity> merged = new java.util.LinkedHashMap<>();
        for (ContrastRowDataEntity row : rows) {
            row.saveChangeFromArr(props);
            // A row with no values and no range is dropped.
            boolean empty = row.getPropValues().values().stream().allMatch(List::isEmpty);
            if (empty && row.getRangeCode().isEmpty()) {
                continue;
            }
            // Each property's values become a set before they are turned into text, so for example
            // [[1,2],[3]] and [[2,1],[3]] give the same key, while the order of the properties
            // still counts.
            String key = String.valueOf(row.getStdContrastArrValue(props).stream().map(java.util.HashSet::new)
                .collect(java.util.stream.Collectors.toList()));
            ContrastRowDataEntity same = merged.get(key);
            // A row with a range but no values is never merged. It is stored under its key
            // followed by the current map size, which keeps it apart from other such rows.
            if (same == null || empty) {
                merged.put(empty ? key + merged.size() : key, row);
                continue;
            }
            // Adds only cells not already present with the same grade and rank ids; the first row
            // keeps its place, and the later row is not kept.
            for (kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue v : row.getRangeCode()) {
                if (same.getRangeCode().stream().noneMatch(o -> java.util.Objects.equals(o.getGradeId(), v.getGradeId())
                    && java.util.Objects.equals(o.getRankId(), v.getRankId()))) {
                    same.getRangeCode().add(v);
                }
            }
        }
        List<ContrastRowDataEntity> result = new java.util.ArrayList<>(merged.values());
        // After renumbering, rowIndex, by which afterDelContrastRowData pairs rows, equals each
        // row's position in the list.
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setRowIndex(i);
        }
        return result;
    }

    /** Leaves out of the lost values those of the property being changed: what remains is what other properties lose. */
    public static void removeCurProp(DeleteResult result, Long propConfigId) {
        result.getContrastPropDelPkIds().remove(propConfigId);
    }
}
