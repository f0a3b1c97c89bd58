// Stand-in for the host platform's ExtensionFactory: extensions of a type by name. An extension is registered
// with register(), or named by the fully qualified name of an implementing class with a no-arg constructor.
package kd.bos.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    /** The factory of a type (the host's method name, spelling included). */
    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    public void register(String name, T extension) {
        extensions.put(name, extension);
    }

    /** Throws IllegalArgumentException when no extension of that name exists. */
    public T getExtension(String name) {
        T extension = extensions.get(name);
        if (extension != null) {
            return extension;
        }
        try {
            Class<?> implementation = Class.forName(name);
            if (type.isAssignableFrom(implementation)) {
                T created = type.cast(implementation.getDeclaredConstructor().newInstance());
                extensions.put(name, created);
                return created;
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalArgumentException("No extension " + name + " of " + type.getName(), e);
        }
        throw new IllegalArgumentException("No extension " + name + " of " + type.getName());
    }
}
