package host;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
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

    DataModel(FormView view) {
        this.view = view;
    }

    void createNewData() {
        dataEntity = new DynamicObject(view.meta.type);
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

    /** The object that holds a field: the header, or the row of its entry. */
    private DynamicObject holder(String key, int row) {
        String entry = view.meta.entryOf(key);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry).get(row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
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
}
