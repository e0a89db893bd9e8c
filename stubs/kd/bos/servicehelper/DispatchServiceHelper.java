package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in host: service dispatch. A service is registered as "cloud.app.ServiceName=class" in a
 * services.properties on the class path (every copy is read), the stand-ins of other modules' services
 * in stubs-services.properties (the build copies both resource roots to one place, where a second
 * services.properties would replace the module's); the method is called by name.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        String name = cloudId + "." + appId + "." + serviceName;
        try {
            List<URL> urls = new ArrayList<>();
            for (String registry : new String[] {"services.properties", "stubs-services.properties"}) {
                urls.addAll(Collections.list(DispatchServiceHelper.class.getClassLoader().getResources(registry)));
            }
            for (URL url : urls) {
                Properties services = new Properties();
                try (InputStream in = url.openStream()) {
                    services.load(in);
                }
                String className = services.getProperty(name);
                if (className == null) {
                    continue;
                }
                Class<?> type = Class.forName(className.trim());
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
                        Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getConstructor().newInstance();
                        return m.invoke(target, paras);
                    }
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no service " + name + "." + methodName);
    }
}
