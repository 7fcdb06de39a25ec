/*
 * Base class for credit services that keeps the batch of bills and the operation key, and gives
 * subclasses shared helpers. `convertResult` turns check results into plain maps through fastjson.
 * Subclasses call `collectExpLog` and one of the two `collect*ExpResult` methods from their
 * exception handlers. Those methods log the failure and add a failing result labelled with the
 * first bill's number.
 */
package kd.scmc.ccm.business.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.helper.MetaDataHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;

/**
 * @description 信控服务抽象类
 */
public abstract class AbstractCreditService implements ICreditService, AutoCloseable {

    /**
     * Shared with subclasses, which may read it from field initializers, because the constructor
     * assigns it before those initializers run.
     */
    public DynamicObject[] bills;
    public String opKey;

    public AbstractCreditService(DynamicObject[] bills, String opKey) {
        this.bills = bills;
        this.opKey = opKey;
    }

    /**
     * 将校验结果集合转换为map集合
     */
    public List<Map<String,Object>>convertResult(List<CheckResult>results){
        // `JSON.toJSON` on a list yields a `JSONArray` whose elements are `JSONObject` maps, so
        // the unchecked cast holds for `CheckResult` beans.
        return (List<Map<String, Object>>) JSON.toJSON(results);
    }

    /**
     * 单据日志收集-异常情况
     */
    public void collectExpLog(Exception exp) {
        String mainExpMsg = exp.toString();
        // The stack frames are appended as one bracketed, comma-separated string after the
        // exception text, so the full message may be long.
        String expMsg = mainExpMsg.concat(Arrays.toString(exp.getStackTrace()));
        CreditLogCollectInfo.writeExpCreditLog(mainExpMsg, expMsg);
    }

    /**
     * 当框架处于check阶段时收集异常信息
     */
    public void collectCheckExpResult(List<CheckResult> resultList, String mainExpMsg) {
        CheckResult result = new CheckResult(false, // 信控检查 不通过 error
            "error", // 失败
            String.format(ResManager.loadKDString("操作：%1$s 在调用信控检查时存在异常：%2$s",
                "AbstractCreditService_0", "scmc-ccm"), opKey, mainExpMsg));
         // Only the first bill's number is recorded, even when the batch holds several bills.
         result.setBillno(collectBizBillNo());
        resultList.add(result);
    }

    /**
     * 当框架处于update阶段时收集异常信息
     */
    public void collectUpdateExpResult(List<CheckResult> resultList, String mainExpMsg) {
        CheckResult result = new CheckResult(false,
            "error", // 失败
            String.format(ResManager.loadKDString("操作：%1$s 在调用信控更新时存在异常：%2$s",
                "AbstractCreditService_1", "scmc-ccm"), opKey, mainExpMsg));
        result.setBillno(collectBizBillNo());
        resultList.add(result);
    }

    public String collectBizBillNo() {
        // Assumes at least one bill; an empty array throws `ArrayIndexOutOfBoundsException` here.
        String entityKey = bills[0].getDataEntityType().getName();
        DynamicProperty billnoProperty = MetaDataHelper.getProperty(entityKey, "billno");
        // `$$` is returned when the entity type has no `billno` property.
        String bizBillNo = "$$";
        if (billnoProperty != null) {
            // collect billno
            bizBillNo = bills[0].getString("billno");
        }
        return bizBillNo;
    }
}
