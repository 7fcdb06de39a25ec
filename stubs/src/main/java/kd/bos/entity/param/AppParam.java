// Stand-in for the platform class kd.bos.entity.param.AppParam: names the application and org whose
// parameters are read.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    /**
     * viewType and actBookId are dropped here, unlike in the platform class.
     */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
