/*
 * Reads past the parameters of a team packet for ReplayStudio when the recording uses the newer
 * layout (1.21.5 and later), where the name-tag visibility and collision rule are VarInt ids
 * rather than strings. Older layouts are left to ReplayStudio. Both the packet and the reader are
 * ReplayStudio objects, reached by reflection because the library is optional.
 */
package evo.compat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReplayModPacketCompat {

    /** First protocol version whose team parameters use VarInt ids. */
    private static final int ENUM_PARAMETERS_PROTOCOL = 770;

    private ReplayModPacketCompat() {
    }

    /**
     * Skips display name, friendly flags, name-tag visibility, collision rule, color, prefix and
     * suffix. Returns false, reading nothing, when the packet is older or the reader lacks a
     * needed method, so the original parser runs.
     */
    public static boolean skipParameters(Object packet, Object reader) throws IOException {
        if (packet == null || reader == null || protocolOf(packet) < ENUM_PARAMETERS_PROTOCOL) return false;
        Method readText = method(reader, "readText");
        Method readByte = method(reader, "readByte");
        Method readVarInt = method(reader, "readVarInt");
        if (readText == null || readByte == null || readVarInt == null) return false;
        invoke(readText, reader);
        invoke(readByte, reader);
        invoke(readVarInt, reader);
        invoke(readVarInt, reader);
        invoke(readVarInt, reader);
        invoke(readText, reader);
        invoke(readText, reader);
        return true;
    }

    private static int protocolOf(Object packet) {
        try {
            Object version = packet.getClass().getMethod("getProtocolVersion").invoke(packet);
            if (version instanceof Number number) return number.intValue();
            Object id = version.getClass().getMethod("getOriginalVersion").invoke(version);
            return id instanceof Number number ? number.intValue() : -1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    private static Method method(Object target, String name) {
        try {
            return target.getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static void invoke(Method method, Object target) throws IOException {
        try {
            method.invoke(target);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException io) throw io;
            throw new IOException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }
}
