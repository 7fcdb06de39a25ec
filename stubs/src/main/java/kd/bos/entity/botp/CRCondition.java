// Stand-in for the platform class kd.bos.entity.botp.CRCondition: a condition read from JSON, made
// of filter rows and an expression; see buildFullFormula for how they join.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition {
    private String expression;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }

    /**
     * The rows joined left to right by their logic, then "and" the expression:
     * "((r1) or r2) and (expression)". Empty when there is neither.
     */
    public String buildFullFormula(MainEntityType type) {
        String rows = "";
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String one = rowFormula(row);
            if (rows.isEmpty()) {
                rows = one;
            } else {
                rows = "(" + rows + ")" + ("or".equalsIgnoreCase(row.getLogic()) ? " or " : " and ") + one;
            }
        }
        String expr = expression == null ? "" : expression.trim();
        if (rows.isEmpty() || expr.isEmpty()) {
            return rows + expr;
        }
        return "(" + rows + ") and (" + expr + ")";
    }

    private static String rowFormula(SimpleFilterRow row) {
        String field = row.getFieldName();
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        switch (cp) {
            case "is null":
                return "(" + field + " = null or " + field + " = '')";
            case "is not null":
                return "(" + field + " <> null and " + field + " <> '')";
            case "in":
                List<String> parts = new ArrayList<>();
                for (Object value : values(row.getValue())) {
                    parts.add(field + " = " + literal(value));
                }
                return parts.isEmpty() ? "false" : "(" + String.join(" or ", parts) + ")";
            default:
                return field + " " + cp + " " + literal(row.getValue());
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        // A plain value is split on commas as text, so "1,2" for field f gives (f = '1' or f =
        // '2') with the numbers quoted; a null value or a collection with no items gives false.
        return value == null ? new ArrayList<>() : Arrays.asList(value.toString().split(","));
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
