// Stand-in for Fabric API's PacketSender: what a connection event hands out for sending packets (the stand-in server takes none).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {}
