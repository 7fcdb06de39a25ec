/*
 * Holds one bill type's credit strategy inside a scheme. This covers its entity config and
 * direction, the operation lists that update, reverse, reduce, increase or check credit, the date
 * and amount fields, filter expressions, the assigned entity key and plugin settings. It is filled
 * through setters and looked up by entity key through CreditScheme.getBillStrategy. Value getters
 * for credit elements live in a ValueGetterManager that is created lazily from the config. The
 * plugin type and name serve the RecalculateStrategy interface.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.formulavalue.ValueGetterManager;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;
import kd.scmc.ccm.common.enums.Direction;

/**
 * <p>
 * 单据业务策略配置
 * </p>
 */
public class BillStrategy implements Serializable, RecalculateStrategy {

    /**
     * Key matched by CreditScheme.getBillStrategy when it selects this strategy.
     */
    private String entityKey;
    private EntityConfig config;

    private Direction direction;
    private String updateOp;
    /**
     * Operation lists start empty with capacity three. Setters replace the list itself, so the
     * strategy and the caller share the passed instance, and passing null leaves the getter
     * returning null.
     */
    private List<String> reverseOps = new ArrayList<>(3);

    /**
     * Several expressions, returned through CreditScheme.getExpressions, kept apart from the
     * single expression field below.
     */
    private List<Expression> expressions = new ArrayList<>(3);

    private List<String> reduceOps = new ArrayList<>(3);
    private List<String> increaseOps = new ArrayList<>(3);
    private ValueGetterManager valueGetterManager;
    private List<String> checkOps = new ArrayList<>(3);
    private String forwardAction;

    private String calculateDate;
    private String calculateAmt;
    /**
     * Single expression whose condition the overdue query mapper compiles into a bill filter when
     * it is not empty.
     */
    private Expression expression;
    /**
     * Entity key of the bill type that the overdue query mapper reads metadata from and filters
     * on.
     */
    private String assingEntityKey;
    private String mode;
    private String pluginType;
    private String pluginName;

    /**
     * Creates the manager from the current config on first use, so setConfig should come before
     * the first lookup or registration. A later setConfig does not rebuild an existing manager.
     */
    public ValueGetter getValueGetter(CreditElement element) {
        if (this.valueGetterManager == null) {
            this.valueGetterManager = new ValueGetterManager(this.config);
        }
        return this.valueGetterManager.getValueGetter(element);
    }

    /**
     * Shares the lazily created manager with getValueGetter, so both see the same registrations.
     * Whichever of the two is called first fixes the config the manager is built with.
     */
    public void setValueGetter(CreditElement element, ValueGetter valueGetter) {
        if (this.valueGetterManager == null) {
            this.valueGetterManager = new ValueGetterManager(this.config);
        }
        this.valueGetterManager.registerValueGetter(element, valueGetter);
    }

    /**
     * Plugin type and name are exposed through RecalculateStrategy, so recalculation code reaches
     * them through CreditScheme.getRecalculateStrategy.
     */
    @Override
    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    @Override
    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAssingEntityKey() {
        return assingEntityKey;
    }

    public void setAssingEntityKey(String assingEntityKey) {
        this.assingEntityKey = assingEntityKey;
    }

    public String getCalculateDate() {
        return calculateDate;
    }

    public String getCalculateAmt() {
        return calculateAmt;
    }

    public void setCalculateAmt(String calculateAmt) {
        this.calculateAmt = calculateAmt;
    }

    public void setCalculateDate(String calculateDate) {
        this.calculateDate = calculateDate;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public EntityConfig getConfig() {
        return config;
    }

    /**
     * Replaces only the stored config. A ValueGetterManager already built keeps the config it was
     * created with.
     */
    public void setConfig(EntityConfig entitySetting) {
        this.config = entitySetting;
    }

    public List<String> getCheckOps() {
        return checkOps;
    }

    public void setCheckOps(List<String> checkOps) {
        this.checkOps = checkOps;
    }

    public String getForwardAction() {
        return forwardAction;
    }

    public void setForwardAction(String forwardAction) {
        this.forwardAction = forwardAction;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<Expression> expressions) {
        this.expressions = expressions;
    }

    public Direction getDirection() {
        return this.direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public String getUpdateOp() {
        return this.updateOp;
    }

    public void setUpdateOp(String updateOp) {
        this.updateOp = updateOp;
    }

    public List<String> getReverseOps() {
        return this.reverseOps;
    }

    public void setReverseOps(List<String> reverseOps) {
        this.reverseOps = reverseOps;
    }

    public void setReduceOps(List<String> reduceOps) {
        this.reduceOps = reduceOps;
    }

    public List<String> getReduceOps() {
        return this.reduceOps;
    }

    public void setIncreaseOps(List<String> increaseOps) {
        this.increaseOps = increaseOps;
    }

    public List<String> getIncreaseOps() {
        return this.increaseOps;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("entityKey='").append(this.entityKey).append('\'');
        sb.append(", config=").append(this.config);
        sb.append(", direction=").append(this.direction);
        sb.append(", updateOp='").append(this.updateOp).append('\'');
        sb.append(", reverseOps=").append(this.reverseOps);
        sb.append(", expressions=").append(this.expressions);
        sb.append(", reduceOps=").append(this.reduceOps);
        sb.append(", increaseOps=").append(this.increaseOps);
        sb.append(", checkOps=").append(this.checkOps);
        sb.append(", forwardAction='").append(this.forwardAction).append('\'');
        sb.append(", calculateDate='").append(this.calculateDate).append('\'');
        sb.append(", calculateAmt='").append(this.calculateAmt).append('\'');
        sb.append(", expression=").append(this.expression);
        sb.append(", assingEntityKey='").append(this.assingEntityKey).append('\'');
        sb.append(", mode='").append(this.mode).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
