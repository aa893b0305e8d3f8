package evo.joins;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import net.fabricmc.loader.impl.launch.Knot;

/** A test class's host on the stand-in launcher: started once, it runs the static methods of the test's in-host class. */
final class LaunchedHost {
    private final ClassLoader loader;
    private final String inHost;

    private LaunchedHost(ClassLoader loader, String inHost) {
        this.loader = loader;
        this.inHost = inHost;
    }

    /** Starts the launcher, which applies the mixins of evolution.mixins.json and runs inHost's main. */
    static LaunchedHost launch(Class<?> inHost) throws Throwable {
        Knot.main(new String[] {inHost.getName()});
        return new LaunchedHost(Thread.currentThread().getContextClassLoader(), inHost.getName());
    }

    /** Runs inHost's static method of that name in the launcher's class loader, where the mixins are applied. */
    void run(String method, Object... args) throws Throwable {
        try {
            Class.forName(inHost, true, loader).getMethod(method, Arrays.stream(args).map(Object::getClass).toArray(Class<?>[]::new))
                    .invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
