// Stand-in for Minecraft 26.3's User: the signed-in player, offline style (name-based UUID).
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;

    public User(String name) {
        this.name = name;
        this.profileId = offlineId(name);
    }

    /** The UUID an offline server gives a player name (version 3, from "OfflinePlayer:" + name). */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
