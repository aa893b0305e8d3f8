package evo.systems.security;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public final class RuntimeGuard {

    private static final byte[] RUNTIME_INFO = "evovis-protect|runtime|v1"
            .getBytes(StandardCharsets.UTF_8);

    private static final String OWN_AGENT_TOKEN = "evo-agent.jar";
    private static final String JAVAAGENT_PREFIX = "-javaagent:";
    private static final String JDWP_TOKEN = "-agentlib:jdwp";
    private static final String JDWP_RUN_TOKEN = "-xrunjdwp";
    private static final String DEBUG_TOKEN = "-xdebug";

    private static final char DEBUG_INDICATOR = 'D';
    private static final char AGENT_INDICATOR = 'A';

    private RuntimeGuard() {
    }

    public static byte[] tamperMask() {
        String indicators = indicators();
        if (indicators.isEmpty()) {
            return null;
        }
        return Kdf.derive32(indicators.getBytes(StandardCharsets.UTF_8), RUNTIME_INFO);
    }

    public static String indicators() {
        boolean debug = false;
        boolean foreignAgent = false;
        for (String argument : arguments()) {
            String lower = argument.toLowerCase(Locale.ROOT);
            if (lower.contains(JDWP_TOKEN) || lower.contains(JDWP_RUN_TOKEN)
                    || lower.equals(DEBUG_TOKEN)) {
                debug = true;
                continue;
            }
            if (lower.startsWith(JAVAAGENT_PREFIX)
                    && !lower.contains(OWN_AGENT_TOKEN)) {
                foreignAgent = true;
            }
        }
        StringBuilder builder = new StringBuilder();
        if (debug) {
            builder.append(DEBUG_INDICATOR);
        }
        if (foreignAgent) {
            builder.append(AGENT_INDICATOR);
        }
        return builder.toString();
    }

    private static List<String> arguments() {
        try {
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (RuntimeException failure) {
            return List.of();
        }
    }
}
