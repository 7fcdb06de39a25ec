/*
 * Central factory for credit-management services: each static method builds a check, update,
 * scheme, entity-config, snapshot, sync-apply or archive service, so callers depend on the
 * interfaces rather than the implementations. Two nested factories map a quota type string to a
 * per-type helper: CreditCheckerFactory picks the checker that evaluates a limit, and
 * ArchiveLoaderFactory picks the loader for archived credit data. The two mappings differ:
 * "privilegeday" is checked by OverdueChecker but loaded by DefaultArchiveLoader, and "overdueamt"
 * gets its own checker but shares OverdueArchiveLoader with "days". A quota type outside these
 * sets yields null from both factories, so callers must handle a null result.
 */
package kd.scmc.ccm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.service.CreditCheckServiceImpl;
import kd.scmc.ccm.business.service.CreditUpdateServiceImpl;
import kd.scmc.ccm.business.service.ICreditService;
import kd.scmc.ccm.business.service.applylock.CreditSyncApplyService;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.CreditArchiveServiceImpl;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.archive.loader.DefaultArchiveLoader;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.service.archive.loader.OverdueArchiveLoader;
import kd.scmc.ccm.business.service.checkexecutor.CreditChecker;
import kd.scmc.ccm.business.service.checkexecutor.CreditCheckerDecorator;
import kd.scmc.ccm.business.service.checkexecutor.OverdueAmountChecker;
import kd.scmc.ccm.business.service.checkexecutor.OverdueChecker;
import kd.scmc.ccm.business.service.checkexecutor.QuotaCreditChecker;
import kd.scmc.ccm.business.service.entityconfig.CreditEntityConServiceImpl;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;
import kd.scmc.ccm.business.service.scheme.CreditSchemeServiceImpl;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.business.service.snapshot.CreditSnapshotCreateServiceImpl;
import kd.scmc.ccm.business.service.snapshot.ICreditSnapshotCreateService;

/**
 * <h1>信用管理业务层的相关服务和辅助类的工厂</h1>
 * <p>若业务上需要使用服务，最好通过这里来获取相关的对象之后再使用，可以更大程度上的降低服务之间的依赖和耦合</p>
 */
public abstract class CreditServiceFactory {

    /**
     * <h1>获取信用检查服务类</h1>
     */
    public static ICreditService doCreateCheckService(final DynamicObject[] bills, final String operateKey) {
        // Each call builds a new service bound to the given bills and operation key, and nothing
        // is cached between calls.
        return new CreditCheckServiceImpl(bills, operateKey);
    }

    /**
     * <h1>获取信用累加服务类</h1>
     */
    public static ICreditService doCreateUpdateService(final DynamicObject[] bills, final String operateKey) {
        return new CreditUpdateServiceImpl(bills, operateKey);
    }

    /**
     * <h1>获取单据对应的生效方案服务类</h1>
     */
    public static ICreditSchemeService doCreateEffectiveCreditScheme(final DynamicObject[] bills) {
        return new CreditSchemeServiceImpl(bills);
    }

    /**
     * <h1>获取业务单据配置服务</h1>
     */
    public static ICreditEntityConService doCreateCreditEntityConService() {
        return new CreditEntityConServiceImpl();
    }

    /**
     * Delegates to CreditCheckerFactory, so an unrecognised quota type returns null.
     */
    public static CreditChecker doCreateCreditChecker(final String quotaType) {
        return CreditCheckerFactory.getCreditChecker(quotaType);
    }

    public static ICreditSnapshotCreateService doCreateCreditSnapshotCreateService(final CreditScheme cs,
                                                                                   final boolean isReverse) {
        // One snapshot service per scheme, with isReverse passed straight through to it.
        return new CreditSnapshotCreateServiceImpl(cs, isReverse);
    }

    /**
     * <h1>获取信用同步服务</h1>
     */
    public static ICreditSyncApplyService doCreateCreditSyncApplyService() {
        // Unlike the constructor-based methods above, creation goes through the implementation's
        // own doCreate, so that method decides whether instances are shared.
        return CreditSyncApplyService.doCreate();
    }

    /**
     * <h1>获取登记信用归档服务</h1>
     */
    public static ICreditArchiveService doCreateCreditArchiveService() {
        // Creation is left to the implementation's doCreate, as with the sync service.
        return CreditArchiveServiceImpl.doCreate();
    }

    /**
     * "amount", "qty" and "privilegeamt" share a decorated QuotaCreditChecker, and "days" and
     * "privilegeday" share OverdueChecker.
     */
    static class CreditCheckerFactory {
        public static CreditChecker getCreditChecker(final String quotaType) {
            // equals is called on the literals, so a null quotaType fails every test and returns
            // null instead of throwing.
            if ("amount".equals(quotaType) || "qty".equals(quotaType)
                    || "privilegeamt".equals(quotaType)) {
                return new CreditCheckerDecorator(new QuotaCreditChecker());
            }
            if ("days".equals(quotaType) || "privilegeday".equals(quotaType)) {
                return new OverdueChecker();
            }
            // 只检查逾期金额
            if ("overdueamt".equals(quotaType)) {
                return new OverdueAmountChecker();
            }
            return null;
        }
    }


    /**
     * Delegates to ArchiveLoaderFactory, so quota types it does not list return null.
     */
    public static IArchiveLoader doCreateArchiveLoader(final String quotaType) {
        return ArchiveLoaderFactory.getArchiveLoader(quotaType);
    }

    /**
     * Unlike the checker mapping, "privilegeday" is grouped with the quota types here, while
     * "days" and "overdueamt" use OverdueArchiveLoader.
     */
    static class ArchiveLoaderFactory {
        public static IArchiveLoader getArchiveLoader(final String quotaType) {
            if ("amount".equals(quotaType) || "qty".equals(quotaType)
                    || "privilegeamt".equals(quotaType)
                    || "privilegeday".equals(quotaType)) {
                return new DefaultArchiveLoader();
            }
            if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) {
                return new OverdueArchiveLoader();
            }
            return null;
        }
    }
}
