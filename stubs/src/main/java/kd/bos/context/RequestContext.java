// Host stand-in: the request context (a fixed current user and org).
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    /**
     * One instance is shared by every thread here, unlike the host, whose context belongs to the
     * current request.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100000L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLang() {
        return "zh_CN";
    }
}
