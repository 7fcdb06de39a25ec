// Stand-in for the platform class kd.bos.entity.filter.FilterBuilder: turns filter rows into one
// QFilter, joined left to right by each row's logic; no rows give a filter that is always true.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    /**
     * Ignores the type, which the platform class reads the fields from.
     */
    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter filter = null;
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
                QFilter one = new QFilter(row.getFieldName(), cp, row.getValue());
                if (filter == null) {
                    filter = one;
                } else {
                    filter = "or".equalsIgnoreCase(row.getLogic()) ? filter.or(one) : filter.and(one);
                }
            }
        }
        qFilter = filter == null ? new QFilter("1", "=", 1) : filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
