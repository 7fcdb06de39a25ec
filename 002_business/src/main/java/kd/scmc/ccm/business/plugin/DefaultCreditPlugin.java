/*
 * The fallback plugin used when a bill strategy names no plugin. It registers no services, so the
 * facade's defaults apply. For recalculation, it loads every bill of the context's entity with the
 * configured fields and keeps the ones the scheme filter matches. init has to run before
 * loadBills, because loadBills reads the stored scheme and context.
 */
package kd.scmc.ccm.business.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.prefilter.SchemeFilter;
import kd.scmc.ccm.business.recalculate.IRecalculatePlugin;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 默认信用插件：不注册任何服务（由信用服务门面完成），重算时加载方案匹配的单据
 */
public class DefaultCreditPlugin implements IRecalculatePlugin {

    private CreditScheme scheme;
    private CreditContext context;

    @Override
    public void init(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
    }

    /**
     * 实体配置中的取数字段
     */
    @Override
    public List<String> getRequiredFields(String entityKey) {
        // The config's selectors are copied into a new list, so callers can add to it without
        // touching the config.
        return new ArrayList<>(CreditServiceFactory.doCreateCreditEntityConService().readConfig(entityKey).getSelectors());
    }

    /**
     * 上下文实体中方案匹配的单据
     */
    @Override
    public List<DynamicObject> loadBills() {
        String entityKey = context.getEntityKey();
        SchemeFilter schemeFilter = new SchemeFilter(scheme, context);
        // An empty filter array loads every row of the entity. Matching happens in memory
        // afterwards, so the cost grows with the whole table, not with the number of matches.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, String.join(",", getRequiredFields(entityKey)), new QFilter[0]);
        // Presized to the loaded count, which is the most it can hold.
        List<DynamicObject> matchedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (schemeFilter.isBillMatch(bill)) {
                matchedBills.add(bill);
            }
        }
        return matchedBills;
    }
}
