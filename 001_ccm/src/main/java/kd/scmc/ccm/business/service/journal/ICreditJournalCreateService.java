package kd.scmc.ccm.business.service.journal;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 信控流水生成服务接口
 * 1. buildJournals生成流水
 * 2. loadJournals从存储的流水中加载
 */
public interface ICreditJournalCreateService extends AutoCloseable {

    /**信控流水生成服务*/
    List<JournalGroup> buildJournals(List<DynamicObject> bills);
    /**从存储的流水中加载*/
    List<JournalGroup> loadJournals(String op, Set<Long> billIds);
}
