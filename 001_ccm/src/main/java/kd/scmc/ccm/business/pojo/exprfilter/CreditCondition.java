/*
 * Collects the entity fields that a credit rule's filter condition refers to. With a non-null
 * CRCondition, it builds the condition's full formula against the entity's metadata, pulls out the
 * variable names through FormulaEngine and wraps each as a Field. It then parses the condition's
 * own expression through CreditFormula and appends those fields. A null condition leaves the
 * fields empty and the condition null.
 */
package kd.scmc.ccm.business.pojo.exprfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 信控规则表达式筛选条件对象
 */
public class CreditCondition {
    /**
     * Fields from the full formula come first, then those from the expression; no deduplication is
     * done, so a key found by both appears twice.
     */
    private List<Field> fields = new LinkedList<>();
    private CRCondition condition;

    public CreditCondition(String entityKey, CRCondition condition) {
        // Everything below depends on condition being non-null; otherwise the object keeps only an
        // empty field list.
        if (condition != null) {
            this.condition = condition;
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
            // 获取条件表达式的字段key
            List<String> conditionFields = this.getConditionFields(entityKey);
            for (String key : conditionFields) {
                fields.add(new Field(key, dataEntityType));
            }

            // 获取公式key
            String expression = condition.getExpression();
            // The raw expression goes through CreditFormula's own tokenizer, which finds keys by
            // splitting on operators.
            CreditFormula creditFormula = new CreditFormula(entityKey, expression);
            fields.addAll(creditFormula.getFields());

        }
    }

    /**
     * Reads this.condition, so it must only run after the constructor has assigned it.
     */
    private List<String> getConditionFields (String entityKey) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        String fullFormula = this.condition.buildFullFormula(dataEntityType);
        String[] extractVariables = FormulaEngine.extractVariables(fullFormula);
        // Copies the extracted names into a new ArrayList, so the caller gets a list it can
        // change.
        return new ArrayList<String>(Arrays.asList(extractVariables));
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }
}
