package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

/**
 * Stand-in for the host platform: a list is about to create its data provider; a listener may give its own.
 */
public class BeforeCreateListDataProviderArgs {
    private ListDataProvider listDataProvider;

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
