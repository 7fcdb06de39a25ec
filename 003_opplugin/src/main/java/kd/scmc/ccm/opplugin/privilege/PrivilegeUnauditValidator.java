/*
 * Blocks un-auditing a special-approval bill while its source bill still holds an amount-quota
 * reduction. For each entity it reads the source reference (entity, bill number and bill id) and
 * queries ccm_journal for a row that matches that source with direction REDUCE and quota type
 * amount. If such a row exists, it adds an error that names the source bill number. Bills that
 * lack any part of the reference are skipped without an error.
 */
package kd.scmc.ccm.opplugin.privilege;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 特批单-反审核校验器
 *
 */
public class PrivilegeUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.getDataEntities()) {
            DynamicObject privilegeBill = data.getDataEntity();
            // 源单单据实体
            DynamicObject srcBillEntity = privilegeBill.getDynamicObject("srcbillentity");
            String srcBillNo = privilegeBill.getString("srcbillno");
            long srcBillId = privilegeBill.getLong("srcbillid");
            // All three parts are needed to build the journal filter, and an id of 0 is treated as
            // no source at all.
            if (srcBillEntity == null || StringUtils.isEmpty(srcBillNo) || srcBillId == 0) {
                continue;
            }
            // 查询源单是否已有占用额度的流水
            String srcEntityName = srcBillEntity.getString("number");
            QFilter entityNameFilter = new QFilter("entitykey", "=", srcEntityName);
            QFilter billNoFilter = new QFilter("billno", "=", srcBillNo);
            QFilter billIdFilter = new QFilter("billid", "=", srcBillId);
            QFilter directionFilter = new QFilter("direction", "=", "REDUCE");
            QFilter quotaTypeFilter = new QFilter("quotatype", "=", "amount");
            // A row must match all five filters. Only existence is tested, so any single reduction
            // row blocks the un-audit, whatever its size.
            boolean exists = QueryServiceHelper.exists("ccm_journal", new QFilter[]{entityNameFilter, billNoFilter, billIdFilter, directionFilter, quotaTypeFilter});
            if (exists) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("源单%s已使用，请先反向操作源单。", "PrivilegeUnauditValidator_0", "scmc-ccm-opplugin", srcBillNo));
            }
        }
    }
}
