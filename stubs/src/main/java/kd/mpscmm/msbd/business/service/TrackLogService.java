// Stand-in for the class kd.mpscmm.msbd.business.service.TrackLogService (a tracking log service):
// logs through java.util.logging under the class name and the application.
package kd.mpscmm.msbd.business.service;

import java.util.logging.Logger;

public class TrackLogService {
    private final Logger logger;
    private final String app;

    public TrackLogService(Class<?> type, String app) {
        this.logger = Logger.getLogger(type.getName());
        this.app = app;
    }

    public void info(String message) {
        logger.info("[" + app + "] " + message);
    }
}
