package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

/**
 * Stand-in for the host platform: an image whose url the server sets; the user can click it.
 */
public class Image extends Control implements ISuportClick {
    public void setUrl(String url) {
        host.FormView.of(view).send("setUrl", key, url);
    }
}
