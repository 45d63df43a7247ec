// Stand-in for NeoForge's launcher class loader: it loads the game's, the mods' and the libraries'
// classes itself and passes each one through the mixin transformer as it loads, so the mixin configs
// that the mods' neoforge.mods.toml name are applied. The JDK, the mixin library with its ASM, and
// this package come from the parent. Either set as the JVM's system class loader
// (-Djava.system.class.loader=net.neoforged.fml.loading.mixin.TransformingClassLoader), or made by
// launch(), which starts a main class through it.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;

public final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "net.neoforged.fml.loading.mixin.");

    public TransformingClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** Runs {@code mainClass}'s main with its classes loaded, and transformed, by a new loader. */
    public static void launch(String mainClass, String[] args, ClassLoader parent) throws Exception {
        TransformingClassLoader loader = new TransformingClassLoader(parent);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(mainClass, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException failed) {
            if (failed.getCause() instanceof Exception cause) throw cause;
            throw (Error) failed.getCause();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_FIRST.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL file = getParent().getResource(name.replace('.', '/') + ".class");
                // The JDK's own modules keep their classes.
                if (file == null || "jrt".equals(file.getProtocol())) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes;
                try (InputStream in = file.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException unreadable) {
                    throw new ClassNotFoundException(name, unreadable);
                }
                try {
                    bytes = MixinLaunch.transform(this, name, bytes);
                } catch (Error refused) {
                    // A mixin class itself, or a target whose mixins fail: the class cannot be had.
                    throw (NoClassDefFoundError) new NoClassDefFoundError(name).initCause(refused);
                }
                // The class is defined without a protection domain, so its code source is null,
                // unlike classes that NeoForge's loader reads from mod files.
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }
}
