/*
 * Runs the small programs that protected methods hand over by tag. Each call passes the method's
 * argument and local slots, the program's tag and the members the program touches, each written
 * as owner, member name and JVM type signature joined by NUL characters ("owner\0\0" names a class
 * alone). The members are resolved by reflection in the order given, so a program reaches private
 * members of the class that called it. Exceptions thrown by a called member reach the caller as
 * they are, checked ones included.
 */
package evo.systems.security;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class VmRuntime {
    /** The artwork size cap that file reads share with MediaPayloadParser's downloads: 4 MiB. */
    private static final long MAX_ARTWORK_BYTES = 4L * 1024 * 1024;

    private static final Map<String, Program> PROGRAMS = Map.ofEntries(
            // LyricsHttp.get: fetch, then expectOk on the response.
            Map.entry("VM#16", (a, m) -> m.call(1, null, m.call(0, null, a[0], a[1]))),
            // LyricsHttp.fetch: a GET exchange, with no body and no content type.
            Map.entry("VM#17", (a, m) -> m.call(0, null, a[0], a[1], null, null)),
            // LyricsHttp.encode and LyricsLookup.encode: URL-encode as UTF-8.
            Map.entry("VM#18", VmRuntime::urlEncode),
            Map.entry("VM#20", VmRuntime::urlEncode),
            // LyricsLookup.getInstance and YandexAuth.getInstance: the singleton field.
            Map.entry("VM#19", (a, m) -> m.get(0, null)),
            Map.entry("VM#40", (a, m) -> m.get(0, null)),
            // LyricsLookup: orders {time, line} entries by time.
            Map.entry("VM#21", (a, m) -> m.call(0, null, ((long[]) a[0])[0], ((long[]) a[1])[0])),
            // YandexAuth.parse: the body's JSON object, or null for a blank, non-object or
            // unparsable body.
            Map.entry("VM#41", VmRuntime::parseJsonObject),
            // YandexAuth.notify: an info line in chat.
            Map.entry("VM#42", (a, m) -> m.call(1, null, m.get(0, null), a[0])),
            // YandexAuth.openBrowser: opens the URL with the platform's handler.
            Map.entry("VM#43", (a, m) -> m.call(2, m.call(0, null), m.call(1, null, a[0]))),
            // YandexAuth's login thread: runLogin for this attempt.
            Map.entry("VM#44", (a, m) -> m.call(0, a[0], a[1])),
            // MediaPayloadParser.parse(String): times are already milliseconds, so the divisor is 1.
            Map.entry("VM#54", (a, m) -> m.call(0, null, a[0], 1L)),
            // MediaPayloadParser.readFile: the file's bytes, or null.
            Map.entry("VM#55", VmRuntime::readFile),
            // ModuleManager.init: the register groups in descriptor order.
            Map.entry("VM#92", VmRuntime::callEach),
            // ModuleManager's register groups: each module named, in descriptor order.
            Map.entry("VM#93", VmRuntime::registerModules),
            Map.entry("VM#94", VmRuntime::registerModules),
            Map.entry("VM#95", VmRuntime::registerModules),
            Map.entry("VM#96", VmRuntime::registerModules),
            Map.entry("VM#97", VmRuntime::registerModules),
            // ModuleManager.registerModule: appends to the modules list.
            Map.entry("VM#98", (a, m) -> m.call(1, m.get(0, a[0]), a[1])),
            // ModuleManager.getModule: 1 when the module's name equals the name in any case.
            Map.entry("VM#100", (a, m) -> (Boolean) m.call(1, m.call(0, a[1]), a[0]) ? 1 : 0),
            // GraffitiStore.remove: drops the face's tag, flushes, and returns the tag.
            Map.entry("VM#131", VmRuntime::dropAndFlush),
            // GraffitiStore's per-key containers: a new empty collection of the named type.
            Map.entry("VM#132", (a, m) -> m.call(0, null)),
            Map.entry("VM#133", (a, m) -> m.call(0, null)),
            Map.entry("VM#134", (a, m) -> m.call(0, null)),
            Map.entry("VM#135", (a, m) -> m.call(0, null)),
            Map.entry("VM#136", (a, m) -> m.call(0, null)),
            // GraffitiTag.faceKey(): the static faceKey of the tag's anchor and face.
            Map.entry("VM#137", (a, m) -> m.call(2, null, m.get(0, a[0]), m.get(1, a[0]))),
            // GraffitiTag.chunkKey(): chunk x in the high half, chunk z in the low half, as the
            // store's chunk lookup packs them.
            Map.entry("VM#138", VmRuntime::chunkKey));

    private VmRuntime() {
    }

    public static Object exec(Object[] args, String tag, String[] descriptors) {
        Program program = PROGRAMS.get(tag);
        if (program == null) {
            throw new IllegalStateException("Unknown VM program " + tag);
        }
        try {
            return program.run(args, new Members(descriptors));
        } catch (Throwable failure) {
            throw VmRuntime.<RuntimeException>rethrow(failure);
        }
    }

    private static Object urlEncode(Object[] a, Members m) throws Throwable {
        return m.call(1, null, a[0], m.get(0, null));
    }

    private static Object parseJsonObject(Object[] a, Members m) throws Throwable {
        String body = (String) a[0];
        if (body == null || (Boolean) m.call(0, body)) {
            return null;
        }
        try {
            a[1] = m.call(1, null, body);
            return (Boolean) m.call(2, a[1]) ? m.call(3, a[1]) : null;
        } catch (Throwable failure) {
            if (m.type(4).isInstance(failure)) {
                return null;
            }
            throw failure;
        }
    }

    private static Object readFile(Object[] a, Members m) throws Throwable {
        Path path = (Path) a[0];
        Object noOptions = Array.newInstance(m.type(0), 0);
        try {
            if (!(Boolean) m.call(1, null, path, noOptions)) {
                return null;
            }
            a[1] = m.call(2, null, path);
            if ((Long) a[1] > MAX_ARTWORK_BYTES) {
                return null;
            }
            return m.call(3, null, path);
        } catch (Throwable failure) {
            if (m.type(4).isInstance(failure)) {
                return null;
            }
            throw failure;
        }
    }

    private static Object callEach(Object[] a, Members m) throws Throwable {
        for (int i = 0; i < m.size(); i++) {
            m.call(i, a[0]);
        }
        return null;
    }

    /** Hands each field named (a module's INSTANCE) to the one method named, in order. */
    private static Object registerModules(Object[] a, Members m) throws Throwable {
        int register = -1;
        for (int i = 0; i < m.size() && register < 0; i++) {
            if (m.isMethod(i)) register = i;
        }
        for (int i = 0; i < m.size(); i++) {
            if (i != register) {
                m.call(register, a[0], m.get(i, null));
            }
        }
        return null;
    }

    private static Object dropAndFlush(Object[] a, Members m) throws Throwable {
        a[3] = m.call(0, a[0], a[1], a[2]);
        m.call(1, a[0]);
        return a[3];
    }

    private static Object chunkKey(Object[] a, Members m) throws Throwable {
        Object anchor = m.get(0, a[0]);
        int chunkX = (Integer) m.call(1, anchor) >> 4;
        int chunkZ = (Integer) m.call(2, anchor) >> 4;
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable failure) throws T {
        throw (T) failure;
    }

    @FunctionalInterface
    private interface Program {
        Object run(Object[] args, Members members) throws Throwable;
    }

    /** The members a program names, resolved on first use. */
    private static final class Members {
        private final String[] descriptors;
        private final Object[] resolved;

        Members(String[] descriptors) {
            this.descriptors = descriptors;
            this.resolved = new Object[descriptors.length];
        }

        int size() {
            return descriptors.length;
        }

        boolean isMethod(int index) {
            return part(index, 2).startsWith("(");
        }

        Class<?> type(int index) throws ClassNotFoundException {
            return load(part(index, 0));
        }

        Object get(int index, Object target) throws ReflectiveOperationException {
            return ((Field) resolve(index)).get(target);
        }

        Object call(int index, Object target, Object... args) throws Throwable {
            Object member = resolve(index);
            try {
                if (member instanceof Constructor<?> constructor) {
                    return constructor.newInstance(args);
                }
                return ((Method) member).invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private String part(int index, int part) {
            String[] parts = descriptors[index].split("\0", -1);
            return part < parts.length ? parts[part] : "";
        }

        private Object resolve(int index) throws ReflectiveOperationException {
            if (resolved[index] != null) {
                return resolved[index];
            }
            Class<?> owner = type(index);
            String name = part(index, 1);
            String signature = part(index, 2);
            AccessibleObject member;
            if (!signature.startsWith("(")) {
                member = field(owner, name);
            } else {
                Class<?>[] parameters = parameters(signature);
                member = name.equals("<init>") ? owner.getDeclaredConstructor(parameters) : method(owner, name, parameters);
            }
            if (!Modifier.isPublic(((java.lang.reflect.Member) member).getModifiers())
                    || !Modifier.isPublic(((java.lang.reflect.Member) member).getDeclaringClass().getModifiers())) {
                member.setAccessible(true);
            }
            resolved[index] = member;
            return member;
        }

        private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
            try {
                return owner.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                return owner.getField(name);
            }
        }

        private static Method method(Class<?> owner, String name, Class<?>[] parameters) throws NoSuchMethodException {
            try {
                return owner.getDeclaredMethod(name, parameters);
            } catch (NoSuchMethodException e) {
                return owner.getMethod(name, parameters);
            }
        }

        private static Class<?>[] parameters(String signature) throws ClassNotFoundException {
            List<Class<?>> types = new ArrayList<>();
            int i = 1;
            while (signature.charAt(i) != ')') {
                int start = i;
                while (signature.charAt(i) == '[') i++;
                if (signature.charAt(i) == 'L') i = signature.indexOf(';', i);
                i++;
                types.add(fieldType(signature.substring(start, i)));
            }
            return types.toArray(new Class<?>[0]);
        }

        private static Class<?> fieldType(String descriptor) throws ClassNotFoundException {
            return switch (descriptor.charAt(0)) {
                case 'Z' -> boolean.class;
                case 'B' -> byte.class;
                case 'C' -> char.class;
                case 'S' -> short.class;
                case 'I' -> int.class;
                case 'J' -> long.class;
                case 'F' -> float.class;
                case 'D' -> double.class;
                case '[' -> fieldType(descriptor.substring(1)).arrayType();
                default -> load(descriptor.substring(1, descriptor.length() - 1));
            };
        }

        private static Class<?> load(String internalName) throws ClassNotFoundException {
            return Class.forName(internalName.replace('/', '.'), false, VmRuntime.class.getClassLoader());
        }
    }
}
