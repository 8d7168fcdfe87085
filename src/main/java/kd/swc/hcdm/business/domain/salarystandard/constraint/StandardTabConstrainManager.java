package kd.swc.hcdm.business.domain.salarystandard.constraint;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.sdk.swc.hcdm.common.dto.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;

/**
 * 标准表数据约束：国家变化时，对照属性中属于其他国家的取值要删除
 */
public class StandardTabConstrainManager {

    /**
     * Each contrast value whose base data belongs to a country other than the new one is to be deleted:
     * the result holds, per row, the values to delete, and per property, their ids.
     */
    public DeleteResult calcDeleteByUpdateCountry(long newCountryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows) {
        DeleteResult result = new DeleteResult();
        for (ContrastRowDataEntity row : rows) {
            ContrastRowDataEntity del = new ContrastRowDataEntity();
            del.setRowIndex(row.getRowIndex());
            for (ContrastPropEntity prop : props) {
                List<Object> values = row.getPropValues().get(String.valueOf(prop.getPropConfigId()));
                List<Object> gone = new ArrayList<>(4);
                for (Object value : values == null ? new ArrayList<>() : values) {
                    if (prop.getEntityNumber() != null && isOtherCountry(prop.getEntityNumber(), value, newCountryId)) {
                        gone.add(value);
                    }
                }
                if (!gone.isEmpty()) {
                    del.getPropValues().put(String.valueOf(prop.getPropConfigId()), gone);
                    Set<Object> pks = result.getContrastPropDelPkIds().computeIfAbsent(prop.getPropConfigId(), k -> new LinkedHashSet<>());
                    pks.addAll(gone);
                    if (!result.getProps().contains(prop)) {
                        result.getProps().add(prop);
                    }
                }
            }
            result.getContrastData().add(del);
        }
        return result;
    }

    private static boolean isOtherCountry(String entityNumber, Object pk, long countryId) {
        DynamicObject value = new SWCDataServiceHelper(entityNumber).queryOne(new QFilter[] {new QFilter("id", "=", pk)});
        long valueCountry = value == null ? 0L : value.getLong("country.id");
        return valueCountry != 0L && valueCountry != countryId;
    }

    /** The values the removed properties hold, per row, are to be deleted with them. */
    public DeleteResult calcDeleteByRemovedContrastProp(Long countryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows, List<Long> delPropIds) {
        DeleteResult result = new DeleteResult();
        for (ContrastRowDataEntity row : rows) {
            ContrastRowDataEntity del = new ContrastRowDataEntity();
            del.setRowIndex(row.getRowIndex());
            for (ContrastPropEntity prop : props) {
                List<Object> values = row.getPropValues().get(String.valueOf(prop.getPropConfigId()));
                if (delPropIds.contains(prop.getPropConfigId()) && values != null && !values.isEmpty()) {
                    del.getPropValues().put(String.valueOf(prop.getPropConfigId()), new ArrayList<>(values));
                    result.getContrastPropDelPkIds().computeIfAbsent(prop.getPropConfigId(), k -> new LinkedHashSet<>()).addAll(values);
                    if (!result.getProps().contains(prop)) {
                        result.getProps().add(prop);
                    }
                }
            }
            result.getContrastData().add(del);
        }
        return result;
    }

    /**
     * The values a property may take in a row: those of the table's country or of no country, when the base data of
     * the property is kept per country; null when nothing limits it.
     */
    public kd.swc.hcdm.business.domain.salarystandard.constraint.graph.ConstraintResult calcConstraintForContrastProp(long countryId,
        List<AppliedRangeEntity> appliedRanges, List<ContrastPropEntity> props, ContrastRowDataEntity row, Long propConfigId) {
        ContrastPropEntity prop = props.stream().filter(p -> p.getPropConfigId().equals(propConfigId)).findFirst().orElse(null);
        boolean perCountry = prop != null && prop.getEntityNumber() != null && java.util.Arrays.stream(
            new SWCDataServiceHelper(prop.getEntityNumber()).loadDynamicObjectArray(new QFilter[0])).anyMatch(o -> o.getLong("country.id") != 0L);
        return new kd.swc.hcdm.business.domain.salarystandard.constraint.graph.ConstraintResult(perCountry
            ? new QFilter("country", "=", countryId).or(new QFilter("country", "is null", null)) : null);
    }

    /**
     * A change of a row's values of one property. When all are removed, the values of the properties after it in that
     * row go too (the properties are filled in order from the first). The result holds every property in order, the
     * values each keeps in the row, and the values each loses.
     */
    public DeleteResult calcDeleteByModifyContrastData(long countryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows, List<Object> removePkIds, List<Object> addPkIds,
        Long propConfigId, int rowIndex) {
        DeleteResult result = new DeleteResult();
        result.getProps().addAll(props);
        ContrastRowDataEntity row = rows.stream().filter(r -> r.getRowIndex() == rowIndex).findFirst().orElse(null);
        int index = props.stream().map(ContrastPropEntity::getPropConfigId).collect(java.util.stream.Collectors.toList()).indexOf(propConfigId);
        if (row == null || index < 0) {
            return result;
        }
        List<Object> kept = new ArrayList<>(row.getPropValues().getOrDefault(String.valueOf(propConfigId), new ArrayList<>()));
        kept.removeIf(v -> removePkIds.stream().anyMatch(r -> String.valueOf(r).equals(String.valueOf(v))));
        kept.addAll(addPkIds);
        boolean cleared = kept.isEmpty();
        ContrastRowDataEntity left = new ContrastRowDataEntity();
        left.setRowIndex(rowIndex);
        for (int i = 0; i < props.size(); i++) {
            String key = String.valueOf(props.get(i).getPropConfigId());
            List<Object> values = new ArrayList<>(row.getPropValues().getOrDefault(key, new ArrayList<>()));
            if (i == index) {
                left.getPropValues().put(key, kept);
                if (!removePkIds.isEmpty()) {
                    result.getContrastPropDelPkIds().put(propConfigId, new LinkedHashSet<>(removePkIds));
                }
            } else if (i > index && cleared && !values.isEmpty()) {
                left.getPropValues().put(key, new ArrayList<>());
                result.getContrastPropDelPkIds().put(props.get(i).getPropConfigId(), new LinkedHashSet<>(values));
            } else {
                left.getPropValues().put(key, values);
            }
        }
        result.getContrastData().add(left);
        return result;
    }

    /**
     * Checks imported contrast rows: per row, per property with values, the values whose base data belongs to a
     * country other than the table's (with the country's name as the relation).
     */
    public List<List<ConstraintValidateResult>> validateForContrastData(Long countryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows) {
        List<List<ConstraintValidateResult>> results = new ArrayList<>(rows.size());
        for (ContrastRowDataEntity row : rows) {
            List<ConstraintValidateResult> rowResults = new ArrayList<>();
            for (ContrastPropEntity prop : props) {
                List<Object> values = row.getPropValues().get(String.valueOf(prop.getPropConfigId()));
                List<Object> notMatch = new ArrayList<>();
                for (Object v : values == null ? new ArrayList<>() : values) {
                    if (prop.getEntityNumber() != null && countryId != null && isOtherCountry(prop.getEntityNumber(), v, countryId)) {
                        notMatch.add(v);
                    }
                }
                if (!notMatch.isEmpty()) {
                    DynamicObject country = new SWCDataServiceHelper("bd_country").queryOne(new QFilter[] {new QFilter("id", "=", countryId)});
                    List<String> relation = new ArrayList<>();
                    relation.add(country == null ? String.valueOf(countryId) : country.getString("name"));
                    rowResults.add(new ConstraintValidateResult(prop.getPropConfigId(), notMatch, relation));
                }
            }
            results.add(rowResults);
        }
        return results;
    }
}
