package com.draredex.goongoon;

import java.util.List;

/**
 * Builds the SQL text of the helper's updates and deletes; values stay the callers' placeholders.
 */
public class QueryBuilder {

    /**
     * Worked example: props ["a=?", "b=?"] give "update t set a=?, b=?" followed by the where
     * clause.
     */
    public String buildUpdateQuery(String table, List props, List filters, List connectors) {
        String query = "update " + table + " set ";
        for (int i = 0; i < props.size(); i++) {
            query += (i > 0 ? ", " : "") + props.get(i);
        }
        return query + buildWhere(filters, connectors);
    }

    public String buildDeleteQuery(String table, List filters, List connectors) {
        return "delete from " + table + buildWhere(filters, connectors);
    }

    // filters joined by the connectors, AND where a connector is missing
    private String buildWhere(List filters, List connectors) {
        // With no filters there is no where clause, so the statement covers every row of the
        // table.
        String where = "";
        for (int i = 0; i < filters.size(); i++) {
            if (i == 0) {
                where = " where " + filters.get(0);
            } else {
                where += " " + (i - 1 < connectors.size() ? connectors.get(i - 1) : "AND") + " " + filters.get(i);
            }
        }
        return where;
    }
}
