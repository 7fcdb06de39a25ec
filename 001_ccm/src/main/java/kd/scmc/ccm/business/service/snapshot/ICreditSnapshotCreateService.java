/*
 * Declares a two-step contract, computing grouped snapshot info from bills and then saving it, and
 * extends AutoCloseable so callers can use try-with-resources.
 */
package kd.scmc.ccm.business.service.snapshot;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;

public interface ICreditSnapshotCreateService extends AutoCloseable {

    /**
     * 计算快照信息
     * 
     * @param billList
     * @return
     */
    List<CreditSnapshotsGroupInfo> createSnapshotGroupInfoList(List<DynamicObject> billList);

    /**
     * 保存快照信息
     * 
     * @param creditSnapshotsGroupInfoList
     */
    void saveSnapshotInfoList(List<CreditSnapshotsGroupInfo> creditSnapshotsGroupInfoList);
}
