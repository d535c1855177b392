package host;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's IGPTService: tells of a class by name whether it can be loaded (status 1, else
 * 0) and which operation interface it implements (type "IGPTFormAction" or "IGPTAction", by the interface's
 * name; "" for neither).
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
}
