package host;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's IGPTService: tells of a class by name whether it can be loaded (status 1, else
 * 0) and which operation interface it implements (type "IGPTFormAction" or "IGPTAction", by the interface's
 * name; "" for neither), and runs an operation: the class's invokeAction(String action, Map params).
 */
public class GptService {
    public Map<String, Object> getObject(String className) {
        Map<String, Object> result = new HashMap<>();
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            result.put("status", 0);
            return result;
        }
        result.put("status", 1);
        result.put("type", "");
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Class<?> face : current.getInterfaces()) {
                if (face.getSimpleName().equals("IGPTFormAction") || face.getSimpleName().equals("IGPTAction")) {
                    result.put("type", face.getSimpleName());
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Runs an operation: a new instance of the class, its {@code Map<String, String> invokeAction(String action,
     * Map<String, String> params)} called by reflection; the outputs it returns.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> invokeAction(String className, String action, Map<String, String> params) {
        try {
            Object operation = Class.forName(className).newInstance();
            return (Map<String, String>) operation.getClass().getMethod("invokeAction", String.class, Map.class)
                    .invoke(operation, action, params);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the operation " + className + " cannot run: " + e, e);
        }
    }
}
