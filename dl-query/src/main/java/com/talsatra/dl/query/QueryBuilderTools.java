/*
 * Static factories that turn field names, aliases and visibility flags into the objects the query
 * builder steps take: Selector makes ColumnAlias and Column for select, Aggregator makes
 * AggregationColumn for aggregate, Order makes SortInfo for sortBy and all, and SearchOp makes
 * Search. Each factory only forwards to a constructor or to SortInfo's static methods, so the
 * defaults live here: a missing alias becomes null and a missing visibility flag becomes true.
 * Factories that take a ColumnAlias or Column read their field and alias, and a Column's
 * visibility, through getters, so a null argument fails with a NullPointerException. The interface
 * itself declares no methods; GenericBuilder implements it and re-exposes the nested classes.
 */
package com.talsatra.dl.query;

/**
 * More interfaces to help building queries. 
 * <p>There is no need to comment any methods from this interface.
 * They must be self explanatory
 * </p>
 */
public interface QueryBuilderTools {

    /**
     * Builds projection entries: a ColumnAlias is only a field and alias pair, while a Column also
     * carries a visibility flag.
     */
    public static class Selector {
        /**
         * Makes only the pair, with no visibility; it can be passed to select(ColumnAlias...) or
         * turned into a Column, AggregationColumn or SortInfo by the overloads that accept a
         * ColumnAlias.
         */
        public static ColumnAlias as(String field, String alias) {
            return new ColumnAlias(field, alias);
        }

        public static Column column(String field) {
            // Alias null and visibility true; column("price") equals column("price", null, true).
            return new Column(field, null, true);
        }

        public static Column column(ColumnAlias ca) {
            // Copies field and alias from ca and always sets visibility to true.
            return new Column(ca.getField(), ca.getAlias(), true);
        }

        public static Column column(String field, String alias) {
            return new Column(field, alias, true);
        }

        public static Column column(String field, boolean visible) {
            // Keeps the alias null and takes the visibility flag from the caller.
            return new Column(field, null, visible);
        }

        public static Column column(String field, String alias, boolean visible) {
            return new Column(field, alias, visible);
        }
    }

    /**
     * Builds AggregationColumn values. The group forms use the three-argument constructor with no
     * function; aggregation and the named shortcuts use the four-argument one. The nine shortcuts
     * (sum, avg, count, cardinality, min, max, hour, day, week) each come in six shapes: field;
     * ColumnAlias; field and alias; field, alias and visibility; ColumnAlias and visibility;
     * Column.
     */
    public static class Aggregator {
        public static AggregationColumn group(String groupBy) {
            // Alias null and visibility true, with no aggregation function.
            return new AggregationColumn(groupBy, null, true);
        }
        public static AggregationColumn group(String field, String alias) {
            return new AggregationColumn(field, alias, true);
        }
        public static AggregationColumn group(String field, boolean visible) {
            return new AggregationColumn(field, null, visible);
        }
        public static AggregationColumn group(ColumnAlias ca) {
            // Copies field and alias but forces visibility to true, unlike group(Column), which
            // keeps the column's own flag.
            return new AggregationColumn(ca.getField(), ca.getAlias(), true);
        }
        public static AggregationColumn group(String field, String alias, boolean visible) {
            return new AggregationColumn(field, alias, visible);
        }
        public static AggregationColumn group(Column c) {
            // All three values come from c, so group(column("x", false)) stays invisible.
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible());
        }
        public static AggregationColumn aggregation(String groupBy, AggregationFunction function) {
            // General form taking any function, alias null and visibility true; the named methods
            // below are fixed-function shortcuts.
            return new AggregationColumn(groupBy, null, true, function);
        }

        public static AggregationColumn aggregation(String field, String alias, boolean visible, AggregationFunction function) {
            // Fully explicit form; every shortcut equals one call of this with its function fixed.
            return new AggregationColumn(field, alias, visible, function);
        }

        public static AggregationColumn sum(String field) {
            // Field-only shortcuts default alias to null and visibility to true, like
            // column(field).
            return new AggregationColumn(field, null, true, AggregationFunction.SUM);
        }
        public static AggregationColumn avg(String field) {
            return new AggregationColumn(field, null, true, AggregationFunction.AVG);
        }
        public static AggregationColumn count(String field) {
            return new AggregationColumn(field, null, true, AggregationFunction.COUNT);
        }
        public static AggregationColumn cardinality(String field) {
            return new AggregationColumn(field, null, true, AggregationFunction.CARDINALITY);
        }
        public static AggregationColumn min(String field) {
            return new AggregationColumn(field, null, true, AggregationFunction.MIN);
        }
        public static AggregationColumn max(String field) {
            return new AggregationColumn(field, null, true, AggregationFunction.MAX);
        }
        public static AggregationColumn hour(String field) {
            // hour, day and week map to INTERVAL_HOUR, INTERVAL_DAY and INTERVAL_WEEK rather than
            // to enum constants of their own names.
            return new AggregationColumn(field, null, true, AggregationFunction.INTERVAL_HOUR);
        }
        public static AggregationColumn day(String field) {
            return new AggregationColumn(field, null, true, AggregationFunction.INTERVAL_DAY);
        }
        public static AggregationColumn week(String field) {
            return new AggregationColumn(field, null, true, AggregationFunction.INTERVAL_WEEK);
        }
        public static AggregationColumn sum(ColumnAlias alias) {
            // ColumnAlias forms copy field and alias and always set visibility to true.
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.SUM);
        }
        public static AggregationColumn avg(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.AVG);
        }
        public static AggregationColumn count(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.COUNT);
        }
        public static AggregationColumn cardinality(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.CARDINALITY);
        }
        public static AggregationColumn min(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.MIN);
        }
        public static AggregationColumn max(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.MAX);
        }
        public static AggregationColumn hour(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.INTERVAL_HOUR);
        }
        public static AggregationColumn day(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.INTERVAL_DAY);
        }
        public static AggregationColumn week(ColumnAlias alias) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), true, AggregationFunction.INTERVAL_WEEK);
        }

        public static AggregationColumn sum(String field, String alias) {
            // Field-and-alias forms also set visibility to true; only the forms with a boolean or
            // a Column can yield a hidden aggregation.
            return new AggregationColumn(field, alias, true, AggregationFunction.SUM);
        }
        public static AggregationColumn avg(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.AVG);
        }
        public static AggregationColumn count(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.COUNT);
        }
        public static AggregationColumn cardinality(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.CARDINALITY);
        }
        public static AggregationColumn min(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.MIN);
        }
        public static AggregationColumn max(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.MAX);
        }
        public static AggregationColumn hour(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.INTERVAL_HOUR);
        }
        public static AggregationColumn day(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.INTERVAL_DAY);
        }
        public static AggregationColumn week(String field, String alias) {
            return new AggregationColumn(field, alias, true, AggregationFunction.INTERVAL_WEEK);
        }

        public static AggregationColumn sum(String field, String alias, boolean visibility) {
            // Explicit visibility: sum("amt", "total", false) gives AggregationColumn("amt",
            // "total", false, SUM).
            return new AggregationColumn(field, alias, visibility, AggregationFunction.SUM);
        }
        public static AggregationColumn avg(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.AVG);
        }
        public static AggregationColumn count(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.COUNT);
        }
        public static AggregationColumn cardinality(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.CARDINALITY);
        }
        public static AggregationColumn min(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.MIN);
        }
        public static AggregationColumn max(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.MAX);
        }
        public static AggregationColumn hour(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.INTERVAL_HOUR);
        }
        public static AggregationColumn day(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.INTERVAL_DAY);
        }
        public static AggregationColumn week(String field, String alias, boolean visibility) {
            return new AggregationColumn(field, alias, visibility, AggregationFunction.INTERVAL_WEEK);
        }

        public static AggregationColumn sum(ColumnAlias alias, boolean visibility) {
            // Same as the ColumnAlias forms above, but with the visibility flag taken from the
            // caller.
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.SUM);
        }
        public static AggregationColumn avg(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.AVG);
        }
        public static AggregationColumn count(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.COUNT);
        }
        public static AggregationColumn cardinality(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.CARDINALITY);
        }
        public static AggregationColumn min(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.MIN);
        }
        public static AggregationColumn max(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.MAX);
        }
        public static AggregationColumn hour(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.INTERVAL_HOUR);
        }
        public static AggregationColumn day(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.INTERVAL_DAY);
        }
        public static AggregationColumn week(ColumnAlias alias, boolean visibility) {
            return new AggregationColumn(alias.getField(), alias.getAlias(), visibility, AggregationFunction.INTERVAL_WEEK);
        }

        public static AggregationColumn sum(Column c) {
            // Column forms copy field, alias and visibility from c. Example: count(column("id",
            // "n", false)) gives AggregationColumn("id", "n", false, COUNT).
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.SUM);
        }
        public static AggregationColumn avg(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.AVG);
        }
        public static AggregationColumn count(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.COUNT);
        }
        public static AggregationColumn cardinality(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.CARDINALITY);
        }
        public static AggregationColumn min(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.MIN);
        }
        public static AggregationColumn max(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.MAX);
        }
        public static AggregationColumn hour(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.INTERVAL_HOUR);
        }
        public static AggregationColumn day(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.INTERVAL_DAY);
        }
        public static AggregationColumn week(Column c) {
            return new AggregationColumn(c.getField(), c.getAlias(), c.isVisible(), AggregationFunction.INTERVAL_WEEK);
        }

    }

    /**
     * Builds SortInfo. The Column and ColumnAlias forms sort on the alias, never on the field; the
     * String forms pass the name through unchanged.
     */
    public static class Order {
        public static SortInfo asc(Column a) {
            // The key is a.getAlias(): asc(column("price", "p")) sorts on "p", while
            // column("price") has a null alias, and that null is what reaches SortInfo.asc.
            return SortInfo.asc(a.getAlias());
        }

        public static SortInfo desc(Column a) {
            return SortInfo.desc(a.getAlias());
        }

        public static SortInfo asc(ColumnAlias a) {
            // Same alias-based key as the Column forms, read from the ColumnAlias.
            return SortInfo.asc(a.getAlias());
        }

        public static SortInfo desc(ColumnAlias a) {
            return SortInfo.desc(a.getAlias());
        }

        public static SortInfo asc(String field) {
            // The string goes to SortInfo as given, so it can name either a field or an alias.
            return SortInfo.asc(field);
        }

        public static SortInfo desc(String field) {
            return SortInfo.desc(field);
        }
    }

    /**
     * Wraps a query string for search; the string is passed to the Search constructor unchanged.
     */
    public static class SearchOp {

        public static Search searchQuery(String query) {
            return new Search(query);
        }
    }

}
