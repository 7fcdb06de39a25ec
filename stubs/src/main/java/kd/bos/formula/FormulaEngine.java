// Stand-in for the platform class kd.bos.formula.FormulaEngine: evaluates formulas through
// commons-jexl3. "=" compares, "<>" is not equal, "and"/"or"/"not" join, strings are quoted with ' or ",
// and a variable name may be dotted ("customer.number"): it is taken whole from the parameter map.
// An object value is compared by its key.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;

public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).cache(256).create();
    private static final List<String> WORDS = Arrays.asList("and", "or", "not", "true", "false", "null");

    /** The distinct variable names of the formula, in order of first use. */
    public static String[] extractVariables(String formula) {
        return translate(formula, new LinkedHashMap<>()).toArray(new String[0]);
    }

    public static Object execExcelFormula(String formula, Map<String, Object> params) {
        Map<String, String> names = new LinkedHashMap<>();
        List<String> variables = translate(formula, names);
        MapContext context = new MapContext();
        for (String variable : variables) {
            Object value = params == null ? null : params.get(variable);
            context.set(names.get(variable), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return JEXL.createExpression(names.get("")).evaluate(context);
    }

    /**
     * Walks the formula once: gives its variables, and puts in names each variable's JEXL name
     * and, under "", the formula rewritten for JEXL.
     */
    private static List<String> translate(String formula, Map<String, String> names) {
        List<String> variables = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = formula.length();
        while (i < n) {
            char c = formula.charAt(i);
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n && formula.charAt(j) != c) {
                    j += formula.charAt(j) == '\\' ? 2 : 1;
                }
                j = Math.min(j + 1, n);
                out.append(formula, i, j);
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || formula.charAt(j) == '.')) {
                    j++;
                }
                String number = formula.substring(i, j);
                // decimals are computed as BigDecimal
                out.append(number.matches("\\d+\\.\\d+") ? number + "B" : number);
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || "_$.".indexOf(formula.charAt(j)) >= 0)) {
                    j++;
                }
                String word = formula.substring(i, j);
                int k = j;
                while (k < n && formula.charAt(k) == ' ') {
                    k++;
                }
                boolean function = k < n && formula.charAt(k) == '(';
                if (function || WORDS.contains(word.toLowerCase())) {
                    out.append(function ? word : word.toLowerCase());
                } else {
                    if (!names.containsKey(word)) {
                        names.put(word, "__v" + names.size());
                        variables.add(word);
                    }
                    out.append(names.get(word));
                }
                i = j;
            } else if (c == '<' && i + 1 < n && formula.charAt(i + 1) == '>') {
                out.append("!=");
                i += 2;
            } else if (c == '=' && (i + 1 >= n || formula.charAt(i + 1) != '=')
                    && (i == 0 || "<>!=".indexOf(formula.charAt(i - 1)) < 0)) {
                out.append("==");
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        names.put("", out.toString());
        return variables;
    }
}
