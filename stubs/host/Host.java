package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform: one process holding the settings, the open forms by page id, and the client
 * log: all that the server sends to the client, in order.
 */
public final class Host {
    private static final Properties SETTINGS = new Properties();
    static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<Supplier<String>> LOG = new ArrayList<>();
    private static int pageSeq;

    static {
        try (InputStream in = Host.class.getResourceAsStream("/gai.properties")) {
            SETTINGS.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The platform hands its settings to the code as system properties.
        SETTINGS.stringPropertyNames().forEach(key -> System.getProperties().putIfAbsent(key, SETTINGS.getProperty(key)));
    }

    private Host() {
    }

    public static String setting(String key) {
        return SETTINGS.getProperty(key);
    }

    /** A new instance of a class named in the metadata (a plug-in, a control). */
    @SuppressWarnings("unchecked")
    static <T> T create(String className) {
        try {
            return (T) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The open page with that id, or null. */
    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Forgets the open forms, the log and the stored data: a new start. */
    static void reset() {
        kd.bos.context.RequestContext.get().setCurrUserId(null);
        VIEWS.clear();
        LOG.clear();
        pageSeq = 0;
        Store.reset();
    }

    static synchronized void log(String line) {
        LOG.add(() -> line);
    }

    /** Logs a line written when the request ends, as the response then carries the values as they are. */
    static synchronized void log(Supplier<String> line) {
        LOG.add(line);
    }

    /** What was sent since the last call. */
    static synchronized List<String> takeLog() {
        List<String> lines = new ArrayList<>();
        LOG.forEach(line -> lines.add(line.get()));
        LOG.clear();
        return lines;
    }

    /** Opens a form: as a child of the parent's view when there is one, and runs its plug-ins. */
    static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pageSeq));
        }
        FormView view = new FormView(Metadata.get(parameter.getFormId()), parameter, parent);
        VIEWS.put(parameter.getPageId(), view);
        log(parameter.getFormId() + " showForm " + parameter.getPageId() + " "
                + parameter.getOpenStyle().getShowType() + (parameter.getCaption() == null ? "" : " " + parameter.getCaption())
                + (parameter.getCustomParams().isEmpty() ? "" : " " + JSON.toJSONString(parameter.getCustomParams())));
        view.open();
        return view;
    }
}
