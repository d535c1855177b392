package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Stand-in for the host platform: calls a service by name: the class registered for the name in
 * services.properties, its method by name and arguments, on one instance of the class.
 */
public class DispatchServiceHelper {
    private static final Properties SERVICES = new Properties();

    static {
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/services.properties")) {
            SERVICES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A business service of an app: the same registry, by the service's name. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeBOSService(appId, serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        String className = SERVICES.getProperty(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("no service " + serviceName);
        }
        try {
            Object service = kd.bos.dataentity.TypesContainer.getOrRegisterSingletonInstance(className);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
