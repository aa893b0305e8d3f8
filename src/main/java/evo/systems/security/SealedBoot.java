package evo.systems.security;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SealedBoot {

    private static final String MANIFEST_RESOURCE = "/META-INF/evo/sealed.json";
    private static final String BLOB_RESOURCE = "/META-INF/evo/sealed.bin";
    private static final String SEALED_INIT_CLASS = "evo.systems.security.seal.SealedRealInit";

    private static volatile boolean booted;

    private SealedBoot() {
    }

    public static synchronized boolean boot() {
        if (booted) {
            return true;
        }

        byte[] manifestBytes = resource(MANIFEST_RESOURCE);
        if (manifestBytes == null) {
            booted = true;
            return true;
        }

        byte[] key = KeyAssembler.key();
        if (key == null) {
            EvoLog.warn(LogCategory.SECURITY, SecurityLog.KEY_ASSEMBLY_FAILURE);
            return false;
        }

        try {
            byte[] blob = resource(BLOB_RESOURCE);
            if (blob == null) {
                EvoLog.warn(LogCategory.SECURITY, SecurityLog.KEY_ASSEMBLY_FAILURE);
                return false;
            }

            SealedManifest manifest = SealedManifest.parse(
                    new String(manifestBytes, StandardCharsets.UTF_8));
            SealedClassLoader loader = new SealedClassLoader(
                    SealedBoot.class.getClassLoader(), key, blob, manifest);
            loader.defineAll();

            if (manifest.find(SEALED_INIT_CLASS) != null) {
                Object instance = loader.loadClass(SEALED_INIT_CLASS).getDeclaredConstructor().newInstance();
                ((SealedInit) instance).run();
            }
            loader.wipeKey();
            booted = true;
            return true;
        } catch (Throwable failure) {
            if (failure instanceof VirtualMachineError error) {
                throw error;
            }
            EvoLog.warn(LogCategory.SECURITY, SecurityLog.KEY_ASSEMBLY_FAILURE, failure);
            return false;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private static byte[] resource(String path) {
        try (InputStream stream = SealedBoot.class.getResourceAsStream(path)) {
            return stream == null ? null : stream.readAllBytes();
        } catch (java.lang.Exception failure) {
            return null;
        }
    }
}
