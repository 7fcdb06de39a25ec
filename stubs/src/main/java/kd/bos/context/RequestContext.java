// Stand-in for the platform class kd.bos.context.RequestContext: one request context for the
// process, holding the current org and user that the host sets (none, i.e. 0, by default).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    private long orgId;
    private long currUserId;
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
