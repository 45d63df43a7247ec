/*
 * Builds an IPayloadContext for tests as a dynamic proxy. Its player() returns the given player,
 * equals and hashCode use the proxy's identity, and toString names the player.
 */
package com.selradex.arsnspells.gametest;

import java.lang.reflect.Proxy;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class GameTestPayloads {
    private GameTestPayloads() {}

    static IPayloadContext from(ServerPlayer player) {
        return (IPayloadContext) Proxy.newProxyInstance(
                IPayloadContext.class.getClassLoader(),
                new Class<?>[]{IPayloadContext.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "player" -> player;
                    case "hashCode" -> System.identityHashCode(proxy);
                    // Equality is reference identity, which matches the identityHashCode used
                    // above.
                    case "equals" -> proxy == args[0];
                    case "toString" -> "GameTestPayloadContext[" + player.getGameProfile().getName() + "]";
                    default -> null; // every other member answers null
                });
    }
}
