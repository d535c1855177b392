package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Stand-in for the host platform: a page cache held in a map, its own or one shared with another cache.
 */
public class MapPageCache implements IPageCache {
    private final Map<String, String> values;

    public MapPageCache() {
        this.values = new HashMap<>();
    }

    protected MapPageCache(MapPageCache shared) {
        this.values = shared.values;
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
        return new HashMap<>(values);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }
}
