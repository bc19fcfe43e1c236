import java.lang.reflect.Method;

// Test helper: calls one of ActionRunner's private statics by its name and argument count.
public class Host {
    static Object call(String name, Object... args) throws Exception {
        for (Method m : ActionRunner.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
