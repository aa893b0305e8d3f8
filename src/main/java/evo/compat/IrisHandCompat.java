/*
 * Asks the Iris shader mod, when it is installed, whether a shader pack is active and whether the
 * shadow pass is being drawn. Iris is reached through its public API by reflection, so the client
 * runs without it; without Iris both answers are false.
 */
package evo.compat;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

public final class IrisHandCompat {

    private static final String IRIS_MOD_ID = "iris";
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";

    private static boolean resolved;
    private static Object api;
    private static Method shaderPackInUse;
    private static Method renderingShadowPass;

    private IrisHandCompat() {
    }

    public static boolean shaderPackInUse() {
        return ask(resolve() ? shaderPackInUse : null);
    }

    public static boolean renderingShadowPass() {
        return ask(resolve() ? renderingShadowPass : null);
    }

    private static boolean ask(Method method) {
        if (method == null) return false;
        try {
            return (Boolean) method.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static synchronized boolean resolve() {
        if (resolved) return api != null;
        resolved = true;
        if (!FabricLoader.getInstance().isModLoaded(IRIS_MOD_ID)) return false;
        try {
            Class<?> apiClass = Class.forName(IRIS_API);
            api = apiClass.getMethod("getInstance").invoke(null);
            shaderPackInUse = apiClass.getMethod("isShaderPackInUse");
            renderingShadowPass = apiClass.getMethod("isRenderingShadowPass");
        } catch (ReflectiveOperationException | RuntimeException e) {
            api = null;
        }
        return api != null;
    }
}
