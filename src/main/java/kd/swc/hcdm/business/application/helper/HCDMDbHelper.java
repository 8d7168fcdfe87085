/*
 * Builds a parenthesised list of ? placeholders for SQL IN clauses. A size of zero or less still
 * gives one placeholder, "(?)".
 */
package kd.swc.hcdm.business.application.helper;

import java.util.Collections;

/**
 * SQL 辅助
 */
public final class HCDMDbHelper {

    private HCDMDbHelper() {
    }

    /**
     * 参数占位符，如 3 个参数为 "(?,?,?)"
     */
    public static String getFidHolder(int size) {
        return "(" + String.join(",", Collections.nCopies(Math.max(size, 1), "?")) + ")";
    }
}
