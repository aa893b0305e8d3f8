// Stand-in for the host's de.maxhenkel.voicechat.api.Group: only what the mod calls (see README).
package de.maxhenkel.voicechat.api;

public interface Group {
    String getName();
}
