package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform: the controller of an open page, which answers the browser's requests to it.
 */
public class FormController {
    private final IFormView view;

    public FormController(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
