/*
 * Builds and runs one query over a bill strategy's source entity (getAssingEntityKey) for the
 * bills of the given dimension values under a scheme. The entity config read for that entity
 * supplies the currency field. An OverdueBillQueryConditionMapper, built while the CreditContext
 * is switched, supplies the selectors and the dimension filter. The strategy's calculate-date and
 * calculate-amount fields add columns and narrow that filter before a single DataSet query runs.
 */
package kd.scmc.ccm.business.analysesum;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.OverdueBillQueryConditionMapper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.common.util.DateUtil;

/**
 * 查询逾期单据：在单据策略的取数单据中，查出方案下这些维度值的单据
 */
public class AnalyseSumOverdueBillQueryHelper {

    /**
     * @param selectors 额外查询的字段；另查维度角色字段、计算日期、计算金额与单据币别（列名billcurrency）
     */
    public DataSet queryOverdueDayBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
                                        BillStrategy billStrategy, List<String> selectors) {
        String assingEntityKey = billStrategy.getAssingEntityKey();
        EntityConfig entityConfig = CreditServiceFactory.doCreateCreditEntityConService().readConfig(assingEntityKey);
        // 映射器按上下文实体取单据策略，构造时切换到该策略的实体
        CreditContext context = CreditContext.get();
        OverdueBillQueryConditionMapper mapper;
        try {
            // create switches the thread's context to the strategy's entity key. The finally block
            // restores the saved context even if the mapper constructor throws.
            CreditContext.create(billStrategy.getEntityKey(), null, null);
            // Copying into a HashSet drops duplicate dimension values.
            mapper = new OverdueBillQueryConditionMapper(scheme, new HashSet<>(dimensionValues), entityConfig);
        } finally {
            CreditContext.set(context);
        }

        // The caller's selectors are copied, so their list is left unchanged.
        List<String> fields = new LinkedList<>(selectors);
        fields.addAll(mapper.getSelectors());
        QFilter filter = mapper.getFilter();
        String calculateDate = billStrategy.getCalculateDate();
        if (StringUtils.isNotEmpty(calculateDate)) {
            fields.add(calculateDate);
            // Rows with no calculate date are left out.
            filter.and(new QFilter(calculateDate, "is not null", null));
        }
        // A strict less-than against the start of today works like this: a bill dated today is
        // excluded whenever the query runs, while one dated yesterday is included.
        String calculateAmt = billStrategy.getCalculateAmt();
        if (StringUtils.isNotEmpty(calculateAmt)) {
            fields.add(calculateAmt);
            // 当天到期的单据尚未逾期
            filter.and(new QFilter(calculateDate, "<", DateUtil.getStartOfDay(new Date())));
        }
        Field currencyField = entityConfig.getCurrencyField();
        if (currencyField != null) {
            // An entry-level currency field is addressed as entryKey.key (for example
            // billentry.currency); a header field uses its key alone. The billcurrency alias gives
            // callers a fixed column name either way.
            String currencyKey = currencyField.getEntryKey() == null ? currencyField.getKey()
                    : currencyField.getEntryKey() + "." + currencyField.getKey();
            fields.add(currencyKey + " billcurrency");
        }
        // The field list is joined with commas into one select string, and the class name serves
        // as the query's name.
        return QueryServiceHelper.queryDataSet(getClass().getName(), assingEntityKey, String.join(",", fields),
                new QFilter[] { filter }, null);
    }
}
