package host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in for the host platform: the data model of one open form. A value that changes is sent to the client
 * and raises propertyChanged on the form's plug-ins.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    /** Each entry's focused row: the one a field of the entry means when no row is given. */
    private final Map<String, Integer> focusRows = new HashMap<>();

    DataModel(FormView view) {
        this.view = view;
    }

    /** New data; as the platform does, a use org basedata field starts at the current org. */
    void createNewData() {
        dataEntity = new DynamicObject(view.meta.type);
        Field useOrg = view.meta.type.getProperty("useorg");
        if (useOrg != null && useOrg.getRefEntity() != null) {
            dataEntity.set("useorg", RequestContext.get().getOrgId());
        }
    }

    void load(DynamicObject stored) {
        dataEntity = stored;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    /** The user puts the focus on a row of the entry that holds the field. */
    public void focusRow(String key, int row) {
        String entry = view.meta.entryOf(key);
        focusRows.put(entry == null ? key : entry, row);
    }

    private int focusRow(String key) {
        String entry = view.meta.entryOf(key);
        return entry == null ? 0 : focusRows.getOrDefault(entry, 0);
    }

    /** The object that holds a field: the header, or the row of its entry. */
    private DynamicObject holder(String key, int row) {
        String entry = view.meta.entryOf(key);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry).get(row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, focusRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, focusRow(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        Object oldValue = holder.get(key);
        holder.set(key, view.meta.field(key).convert(value));
        Object newValue = holder.get(key);
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        boolean inEntry = view.meta.entryOf(key) != null;
        view.send("setValue", inEntry ? key + "[" + row + "]" : key, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(view.meta.field(key),
                new ChangeData[]{new ChangeData(inEntry ? row : 0, holder, oldValue, newValue)});
        for (IFormPlugin plugin : view.plugins) {
            plugin.propertyChanged(args);
        }
    }

    /** Adds rows at the end of the entry and returns their indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = rows.size() - 1;
        }
        view.send("createNewEntryRow", entryKey, indexes);
        return indexes;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return view.meta.type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Adds a row at the end of the entry; the plug-ins get afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        int row = batchCreateNewEntryRow(entryKey, 1)[0];
        focusRows.put(entryKey, row);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(view.meta.type.getProperty(entryKey), row);
        view.plugins.forEach(plugin -> plugin.afterAddRow(args));
        return row;
    }

    /** The focused row of the entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return focusRows.getOrDefault(entryKey, 0);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** Deletes a row of the entry; the plug-ins get afterDeleteRow. */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        dataChanged = true;
        view.send("deleteEntryRow", entryKey, row);
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(view.meta.type.getProperty(entryKey));
        view.plugins.forEach(plugin -> plugin.afterDeleteRow(args));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
        view.send("deleteEntryData", entryKey, null);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataChanged = true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }
}
