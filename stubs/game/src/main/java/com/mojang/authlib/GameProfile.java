// Stand-in for authlib's GameProfile (used by Minecraft 26.3): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
