package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: one instance a class name, made on first use.
 */
public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            SINGLETONS.put(className, instance);
        }
        return instance;
    }
}
