// Stand-in for the host platform's RequestContextCreator: makes a request context for a user and sets it as current.
package kd.bos.context;

public class RequestContextCreator {

    /** The tenant, account and language of the stand-in host are fixed; user and org are taken from the arguments. */
    public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId, Object lang,
            boolean isBatch) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(Long.parseLong(userId));
        context.setOrgId(orgId);
        RequestContext.set(context);
        return context;
    }
}
