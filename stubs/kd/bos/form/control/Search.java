package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/**
 * Stand-in for the host platform: a search box.
 */
public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The client typed the text and pressed Enter. */
    public void enter(String text) {
        enterListeners.forEach(listener -> listener.search(new SearchEnterEvent(this, text)));
    }
}
