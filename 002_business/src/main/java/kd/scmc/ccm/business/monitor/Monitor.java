/*
 * Debug support for the credit services. A per-thread DebugInfo holds the credit org ids of the
 * current call, and per-scheme DebugDetail objects write tagged lines to the log.
 */
package kd.scmc.ccm.business.monitor;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.pojo.CreditScheme;

/**
 * 信用服务调试信息：当前线程本次调用的信用组织，以及按方案记录的调试明细（写入日志）
 */
public class Monitor {

    private static final Log logger = LogFactory.getLog(Monitor.class);

    /**
     * withInitial gives each thread its own DebugInfo on first access. That value stays on the
     * thread until it is set again.
     */
    private static final ThreadLocal<DebugInfo> DEBUG_INFO = ThreadLocal.withInitial(DebugInfo::new);

    public static DebugInfo getDebugInfo() {
        return DEBUG_INFO.get();
    }

    /**
     * Each call returns a new DebugDetail that holds nothing but the scheme.
     */
    public static DebugDetail getDebugDetail(CreditScheme scheme) {
        return new DebugDetail(scheme);
    }

    public static class DebugInfo {
        private Set<Long> orgIds;

        public Set<Long> getOrgIds() {
            return orgIds;
        }

        public void setOrgIds(Set<Long> orgIds) {
            this.orgIds = orgIds;
            // Setting the org ids also logs them, so every set leaves a log line.
            logger.info("credit org ids: {}", orgIds);
        }
    }

    public static class DebugDetail {
        private final CreditScheme scheme;

        DebugDetail(CreditScheme scheme) {
            this.scheme = scheme;
        }

        public void info(Class<?> source, String message) {
            // Each line reads: source class simple name, scheme number, then the message.
            logger.info("{} scheme {}: {}", source.getSimpleName(), scheme.getNumber(), message);
        }
    }
}
