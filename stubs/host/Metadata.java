package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform: a form's or entity's metadata, read from metadata/&lt;id&gt;.json: its fields
 * ("key": "type", or {"type", "default", "entity", "items"}), entries ({"key": {"fields": {...}}}), controls (key: class),
 * plug-in classes and toolbar items.
 */
public class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    final String id;
    final JSONObject json;
    final MainEntityType type;

    private Metadata(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.type = (MainEntityType) buildType(new MainEntityType(id), json.getJSONObject("fields"), json.getJSONObject("entries"));
        type.setBizAppNumber(json.getString("app"));
    }

    public static synchronized Metadata get(String id) {
        Metadata metadata = CACHE.get(id);
        if (metadata == null) {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for form " + id);
                }
                metadata = new Metadata(id, JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, metadata);
        }
        return metadata;
    }

    private static DynamicObjectType buildType(DynamicObjectType type, JSONObject fields, JSONObject entries) {
        type.getFields().put("id", new Field("id", "long", null, null));
        if (fields != null) {
            for (Map.Entry<String, Object> spec : fields.entrySet()) {
                JSONObject field = spec.getValue() instanceof JSONObject ? (JSONObject) spec.getValue()
                        : new JSONObject(Collections.singletonMap("type", spec.getValue()));
                Field typed = new Field(spec.getKey(), field.getString("type"), field.get("default"), field.getString("entity"));
                typed.items = field.containsKey("items") ? field.getJSONArray("items").toJavaList(String.class) : null;
                type.getFields().put(spec.getKey(), typed);
            }
        }
        if (entries != null) {
            for (String key : entries.keySet()) {
                Field entry = new Field(key, "entry", null, null);
                entry.entryType = buildType(new EntryType(key), entries.getJSONObject(key).getJSONObject("fields"), null);
                type.getFields().put(key, entry);
            }
        }
        return type;
    }

    /** The entry that holds a field, or null for a header field. */
    String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Field field : type.getFields().values()) {
            if (field.entryType != null && field.entryType.getProperty(key) != null) {
                return field.getName();
            }
        }
        return null;
    }

    Field field(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : type.getProperty(entry).entryType.getProperty(key);
    }

    List<String> plugins() {
        return json.containsKey("plugins") ? json.getJSONArray("plugins").toJavaList(String.class)
                : Collections.<String>emptyList();
    }

    /** The list plug-ins of an entity: they run on its lists. */
    List<String> listPlugins() {
        return json.containsKey("listPlugins") ? json.getJSONArray("listPlugins").toJavaList(String.class)
                : Collections.<String>emptyList();
    }

    /** A control's settings: its class, and what else the metadata says of it ({"class": ..., ...}). */
    JSONObject control(String key) {
        JSONObject controls = json.getJSONObject("controls");
        Object control = controls == null ? null : controls.get(key);
        return control instanceof String ? new JSONObject().fluentPut("class", control) : (JSONObject) control;
    }

    /** The keys of the controls, in the metadata's order. */
    java.util.Set<String> controlKeys() {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? Collections.<String>emptySet() : controls.keySet();
    }

    /** The operation key of a toolbar item ("" for none); an item the toolbar does not have is refused. */
    String operationOfItem(String toolbar, String item) {
        JSONObject toolbars = json.getJSONObject("toolbars");
        JSONObject items = toolbars == null ? null : toolbars.getJSONObject(toolbar);
        if (items == null || !items.containsKey(item)) {
            throw new IllegalArgumentException("no item " + item + " on toolbar " + toolbar + " of " + id);
        }
        return items.getString(item);
    }

    /** The operation's metadata: its type and operation plug-ins; an operation the form does not have is refused. */
    JSONObject operation(String key) {
        JSONObject operations = json.getJSONObject("operations");
        if (operations == null || !operations.containsKey(key)) {
            throw new IllegalArgumentException("no operation " + key + " on " + id);
        }
        return operations.getJSONObject(key);
    }

    /** The entity and entry (null for the header) stored in a table, looked up in all metadata files. */
    static String[] byTable(String table) {
        File[] files;
        try {
            files = new File(Metadata.class.getResource("/metadata").toURI()).listFiles();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (File file : files) {
            Metadata metadata = get(file.getName().replace(".json", ""));
            if (table.equalsIgnoreCase(metadata.json.getString("table"))) {
                return new String[]{metadata.id, null};
            }
            JSONObject entries = metadata.json.getJSONObject("entries");
            for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
                if (table.equalsIgnoreCase(entries.getJSONObject(entry).getString("table"))) {
                    return new String[]{metadata.id, entry};
                }
            }
        }
        throw new IllegalArgumentException("no entity is stored in table " + table);
    }

    /** The data type of a form or entity. */
    public static MainEntityType type(String id) {
        return get(id).type;
    }

    /** The filter columns of an entity's lists: {"common": [...], "fast": [...]}. */
    public static JSONObject filters(String id) {
        JSONObject filters = get(id).json.getJSONObject("filters");
        return filters == null ? new JSONObject() : filters;
    }
}
