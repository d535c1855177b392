package kd.bos.context;

import host.Host;

/**
 * Stand-in for the host platform: who and where the current request runs: the user (the client may switch it),
 * tenant, account and org from gai.properties.
 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    /** The user the client switched to, or null for the setting user.id. */
    private volatile Long user;

    public long getCurrUserId() {
        return user != null ? user : Long.parseLong(Host.setting("user.id"));
    }

    /** The client switches the current user (null: back to the setting's). */
    public void setCurrUserId(Long userId) {
        user = userId;
    }

    /** The user's login session: one a user in this host. */
    public String getGlobalSessionId() {
        return "session-" + getCurrUserId();
    }

    /** The address the browser reaches the platform at (the setting client.url). */
    public String getClientFullContextPath() {
        return Host.setting("client.url");
    }

    public String getTenantId() {
        return Host.setting("tenant.id");
    }

    public String getAccountId() {
        return Host.setting("account.id");
    }

    public long getOrgId() {
        return Long.parseLong(Host.setting("org.id"));
    }
}
