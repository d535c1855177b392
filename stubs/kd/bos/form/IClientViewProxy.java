package kd.bos.form;

/**
 * Stand-in for the host platform: a form's service that queues actions for the browser.
 */
public interface IClientViewProxy {
    void addAction(String name, Object arg);
}
