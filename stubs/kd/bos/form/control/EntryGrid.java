package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * Stand-in for the host platform: the grid that shows an entry's rows.
 */
public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The client clicked a row. */
    public void clickRow(int row) {
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
