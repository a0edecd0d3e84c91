// Stand-in for Minecraft 26.3's ServerData: the entry of the server the client is on.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
