/*
 * Builds journals the same way as the rule-based builder, except that every expression in the bill
 * strategy of the context's form is set to return zero. The journals therefore carry dimensions
 * but no computed value.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.util.List;

import kd.scmc.ccm.business.formulavalue.ConstValueGettter;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 逾期天数基准的流水生成
 * 1. 只有表达式产生的值需要替换为常量，不需要产生占用
 * 2. 其它维度信息等等都使用注入的单据策略生成
 */
public class OverdueDayJournalBuilder extends RuleBasedJournalBuilder {

    public OverdueDayJournalBuilder(CreditScheme scheme, CreditContext context) {
        super(scheme, context);
        // A bill strategy must exist for the form key; a null here makes construction fail.
        BillStrategy billStrategy = scheme.getBillStrategy(context.getEntityKey());
        List<Expression> expressionList = billStrategy.getExpressions();

        // 替换表达式为常量
        for (Expression expression : expressionList) {
            expression.setValueGetter(new ConstValueGettter(BigDecimal.ZERO));
        }
    }

}
