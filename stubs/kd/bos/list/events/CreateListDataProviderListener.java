package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/**
 * Stand-in for the host platform: hears a list creating its data provider.
 */
public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
