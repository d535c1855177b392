package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform: the data of an open form. A field of an entry is read and set on a row; without
 * one, on the entry's focused row.
 */
public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    /** Deletes all the rows of the entry. */
    void deleteEntryData(String entryKey);

    /** The entry's rows were changed in place: the model takes them as its data. */
    void updateEntryCache(DynamicObjectCollection rows);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    boolean isDataLoaded();
}
