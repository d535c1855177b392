package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in for the host platform: the grid that shows an entry's rows, which of them are checked, the styles of its
 * cells, and its hyperlink cells.
 */
public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The client clicked the hyperlink of a cell: its row becomes the selected one. */
    public void clickHyperLink(int row, String fieldName) {
        selectRows = new int[]{row};
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName);
        hyperLinkClickListeners.forEach(listener -> listener.hyperLinkClick(event));
    }

    /** The client clicked a row. */
    public void clickRow(int row) {
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The client checked these rows, and unchecked the others. */
    public void check(int[] rows) {
        selectRows = rows.clone();
    }

    /** The server checks these rows, and unchecks the others. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        host.FormView.of(view).send("selectRows", key, rows);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void setCellStyle(List<CellStyle> styles) {
        host.FormView.of(view).send("setCellStyle", key, styles);
    }

    /** The rows the grid shows: its entry's rows in the model. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** The data of the grid's rows. */
    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}
