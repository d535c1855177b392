package kd.bos.mvc;

import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform: the user's session, which holds the open pages.
 */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with that id, or null. */
    public IFormView getView(String pageId) {
        return host.Host.view(pageId);
    }
}
