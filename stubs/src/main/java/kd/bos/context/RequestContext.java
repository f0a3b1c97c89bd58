// Stand-in for the host platform's request context: the user, organisation and account of the run.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext defaultContext = new RequestContext();

    private long currUserId = Long.getLong("standin.user", 1L);
    private long orgId = Long.getLong("standin.org", 1L);
    private String accountId = "standin";
    private String tenantId = "standin";
    private String userName = "standin";
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : defaultContext;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
        defaultContext = context;
    }

    /** Makes a copy of the context current on this thread (a worker thread takes its caller's context). */
    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext copy = new RequestContext();
        copy.currUserId = source.currUserId;
        copy.orgId = source.orgId;
        copy.accountId = source.accountId;
        copy.tenantId = source.tenantId;
        copy.userName = source.userName;
        CURRENT.set(copy);
        return copy;
    }

    public String getLang() {
        // In this stub the language is always zh_CN, whoever the user is; the platform gives the
        // language of the current request.
        return "zh_CN";
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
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

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }
}
