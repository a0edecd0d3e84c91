// Stand-in for Minecraft 26.3's ClientPacketListener: the connection to the server, with its entry and player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final ServerData serverData;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(ServerData serverData) {
        this.serverData = serverData;
    }

    public ServerData getServerData() {
        return serverData;
    }

    public void addPlayer(GameProfile profile) {
        players.put(profile.id(), new PlayerInfo(profile));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    /** The players in the order they joined, as a list of its own. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }
}
