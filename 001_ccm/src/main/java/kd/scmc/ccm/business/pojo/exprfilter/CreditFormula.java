/*
 * Parses a credit rule expression into the entity fields it refers to. The constructor rewrites "
 * and " and " or " to the && and || operators. It then splits the text on operator characters and
 * turns every remaining token into a Field using the entity's metadata. Tokens that start with a
 * digit, the words and/or, and quoted string constants are skipped. A null expression leaves both
 * the expression and the field list empty.
 */
package kd.scmc.ccm.business.pojo.exprfilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 信控规则表达式对象
 */
public class CreditFormula {
    /**
     * Holds the rewritten text, not the text passed in.
     */
    private String expression;
    private List<Field> fields = new LinkedList<>();

    public CreditFormula(String entityKey, String expression) {
        if (expression != null) {
            this.expression = expression;
            // Only lowercase words with a space on each side are replaced. For example, "a > 1 and
            // b = 'x'" becomes "a > 1 && b = 'x'", while "AND" or "(a)and(b)" are left as they
            // are.
            this.expression = this.expression.replace(" and ", " && ")
                    .replace(" or ", " || ");

            // Tokenizes the rewritten expression, so "&&" and "||" act as separators like any
            // other operator character.
            List<String> formulaKeys = this.getFormulaKeys();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
            for (String formulaKey : formulaKeys) {
                Field field = new Field(formulaKey, dataEntityType);
                fields.add(field);
            }
        }
    }

    public String getExpression() {
        return this.expression;
    }

    public List<Field> getFields() {
        return this.fields;
    }

    // 获取表达式的字段key
    // 以运算符 +-*/()=>< 空格 &| 中的任一项分隔，取出字段key列表（跳过数字、逻辑词和字符常量）。
    private List<String> getFormulaKeys() {
        List<String> keys = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        char[] charArray = this.expression.toCharArray();
        // Example: "qty*price > 100 && name = 'x'" gives tokens qty, price, 100, name and 'x'. Of
        // these, qty, price and name are kept. Characters such as '.', ',' and '!' are not
        // operators, so "customer.name" stays one key.
        for (int i=0; i<charArray.length; i++){
            if(isOperator(charArray[i])) {
                String str = token.toString();
                // Empty tokens, such as those between two neighbouring operators, are skipped. A
                // repeated key like the two a's in "a+a" is added each time.
                if (str.length() > 0 && !this.isNumber(str.charAt(0)) && !this.isLogic(str) && !this.isStringConst(str)) {
                    keys.add(str);
                }
                // Starts a fresh token after each operator character.
                token = new StringBuilder();
            }else {
                token.append(charArray[i]);
            }
        }

        // Keeps the last token when the expression does not end with an operator character.
        if (token.length() > 0) {
            String str = token.toString();
            if (str.length() > 0 && !this.isNumber(str.charAt(0)) && !this.isLogic(str) && !this.isStringConst(str)) {
                keys.add(str);
            }
        }

        return keys;
    }

    // 运算符
    private boolean isOperator(char c) {
        return '+' == c || '-' == c || '*' == c || '/' == c
                || '(' == c || ')' == c || '=' == c || '>' == c || '<' == c || ' ' == c || '&' == c || '|' == c;
    }

    // 数字
    private boolean isNumber(char c) {
        // Only the first character is checked, so any token starting with a digit, such as "1a",
        // is dropped.
        return c >= '0' && c <= '9';
    }

    // 逻辑表达式
    private boolean isLogic (String str) {
        // Exact lowercase match only; the constructor has already turned most space-surrounded
        // ones into operators.
        return "and".equals(str) || "or".equals(str);
    }

    // 字符常量
    private boolean isStringConst (String str) {
        // The caller guarantees at least one character. A lone quote "'" passes both checks and
        // counts as a constant.
        return '\'' == str.charAt(0) && '\'' == str.charAt(str.length()-1);
    }

    @Override
    public String toString() {
        return "{" +
                "expression='" + expression + '\'' +
                ", fields=" + fields +
                '}';
    }
}
