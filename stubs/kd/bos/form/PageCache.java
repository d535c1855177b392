package kd.bos.form;

import java.util.List;
import java.util.Map;

import host.FormView;
import host.Host;
import host.MapPageCache;

/**
 * Stand-in for the host platform: the page cache of a page by its id: the same values as that open page's
 * getPageCache(); a page that is not open holds nothing of its own.
 */
public class PageCache implements IPageCache {
    private final IPageCache values;

    public PageCache(String pageId) {
        FormView view = Host.view(pageId);
        values = view != null ? view.getPageCache() : new MapPageCache();
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values.getAll();
    }

    @Override
    public void batchRemove(List<String> keys) {
        values.batchRemove(keys);
    }

    /** The values are written through at once; nothing is left to save. */
    public void saveChanges() {
    }
}
