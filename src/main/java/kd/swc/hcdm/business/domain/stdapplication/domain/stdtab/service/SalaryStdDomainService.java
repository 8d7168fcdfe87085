/*
 * Turns salary standard data rows into one ordered text line per item and reads back the stored
 * grade/rank sequence JSON. getItemLevelStdDataStr looks sequences up under the keys "grade" and
 * "rank". parseGradeRankSeqMap returns that same shape, so its result can be passed straight in.
 * Cells are ordered by sequence numbers, not by ids.
 */
package kd.swc.hcdm.business.domain.stdapplication.domain.stdtab.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;

/**
 * 标准表领域服务：标准数据的字符串形式与薪等薪档序号映射
 */
public class SalaryStdDomainService {

    /**
     * The data of each item as "gradeSeq-rankSeq:amount" parts joined by ";", in grade and rank order
     * (rank sequence 0 when the data has no rank).
     */
    public LinkedHashMap<Long, String> getItemLevelStdDataStr(List<SalaryStdDataEntity> datas,
        Map<String, Map<Long, Integer>> seqMap) {
        // Items keep the order in which they first appear in datas. Each item's cells go into a
        // TreeMap sorted by the padded key.
        Map<Long, Map<String, String>> byItem = new LinkedHashMap<>();
        // A missing "grade" or "rank" part gives an empty map, so every lookup falls back to
        // sequence 0.
        Map<Long, Integer> grades = seqMap.getOrDefault("grade", new LinkedHashMap<>());
        Map<Long, Integer> ranks = seqMap.getOrDefault("rank", new LinkedHashMap<>());
        for (SalaryStdDataEntity d : datas) {
            // Padding to five digits makes string order match numeric order. Grade 2, rank 10
            // gives "00002-00010", which sorts before grade 10's "00010-00000"; unpadded, "2-10"
            // would sort after "10-0". Sequences must fit in five digits, because the key is cut
            // apart again at fixed offsets.
            String key = String.format("%05d-%05d", grades.getOrDefault(d.getGradeId(), 0),
                d.getRankId() == null ? 0 : ranks.getOrDefault(d.getRankId(), 0));
            // Rows with the same item, grade and rank overwrite each other, and the last one is
            // kept. A null amount leaves an empty value such as "2-10:".
            byItem.computeIfAbsent(d.getItemId(), k -> new TreeMap<>())
                .put(key, d.getAmount() == null ? "" : d.getAmount().toPlainString());
        }
        LinkedHashMap<Long, String> result = new LinkedHashMap<>();
        // Each item has at least one cell, because its TreeMap is only created when a row is
        // added. An empty datas list gives an empty result.
        byItem.forEach((item, cells) -> {
            StringJoiner sj = new StringJoiner(";");
            // The first five characters hold the grade and everything after the dash holds the
            // rank. parseInt drops the padding, so "00002-00010" with amount 5000 becomes
            // "2-10:5000".
            cells.forEach((k, v) -> sj.add(Integer.parseInt(k.substring(0, 5)) + "-" + Integer.parseInt(k.substring(6)) + ":" + v));
            result.put(item, sj.toString());
        });
        return result;
    }

    /** The grade and rank sequences stored as {"grade": {id: seq}, "rank": {id: seq}}. */
    public Map<String, Map<Long, Integer>> parseGradeRankSeqMap(String dbValue) {
        Map<String, Map<Long, Integer>> map = new LinkedHashMap<>();
        // With no stored value the map is empty, and every sequence then resolves to 0 in
        // getItemLevelStdDataStr.
        if (dbValue == null || dbValue.isEmpty()) {
            return map;
        }
        JSONObject json = JSON.parseObject(dbValue);
        for (String part : json.keySet()) {
            Map<Long, Integer> seqs = new LinkedHashMap<>();
            // Every top-level key is copied, not only "grade" and "rank". Ids arrive as JSON key
            // strings, so a non-numeric id throws NumberFormatException. A value that is not a
            // JSON number fails the cast.
            json.getJSONObject(part).forEach((id, seq) -> seqs.put(Long.valueOf(id), ((Number) seq).intValue()));
            map.put(part, seqs);
        }
        return map;
    }
}
