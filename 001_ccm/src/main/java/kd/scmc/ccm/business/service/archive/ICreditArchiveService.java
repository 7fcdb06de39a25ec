package kd.scmc.ccm.business.service.archive;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;

/**
 * Closing is a no-op in the shown implementation.
 */
public interface ICreditArchiveService extends AutoCloseable {

    /**
     * 批量查询信用档案
     *
     * @param scheme        信控方案
     * @param journalGroups 单据的分组结果
     * @return
     */
    ArchiveCollection queryArchives(CreditScheme scheme, List<JournalGroup> journalGroups);


    /**
     * 验证档案是否通过
     * @param archives
     * @param journalGroupList
     * @return
     */
    List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList);


    /**
     * 验证档案是否通过
     *
     * @param archives
     * @param journalGroupList
     * @param isForUpdateBalanceService 是否提供更新余额接口调用
     * @return
     */
    List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList, boolean isForUpdateBalanceService);


    /**
     * 批量更新档案中的余额
     *
     * @param archives
     * @param journalGroups
     * @param isReverse     是否冲减余额
     * @return
     */
    List<CheckResult> updateArchives(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean isReverse);

    /**
     * 验证档案是否通过
     *
     * @param snapshotsGroupInfoList
     * @param archives
     * @return
     */
    List<CheckResult> validateArchiveList(List<CreditSnapshotsGroupInfo> snapshotsGroupInfoList, ArchiveCollection archives);

    /**
     * 批量更新档案中的余额
     *
     * @param snapshotsGroupInfoList
     * @param archives
     * @param isReverse              是否冲减余额
     */
    void updateArchiveList(List<CreditSnapshotsGroupInfo> snapshotsGroupInfoList, ArchiveCollection archives, boolean isReverse);
}
