/*
 * Gives each Inscription Table scenario a fixed server player: a name-based UUID from a prefix
 * plus the full scenario name keeps the identity stable across runs.
 */
package com.selradex.arsnspells.gametest;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The Inscription Table scenarios' players: one per scenario name, the same on every run.
 */
public final class IronsInscriptionTableGameTests {
    private IronsInscriptionTableGameTests() {}

    /**
     * The scenario's player, standing on the platform. Its UUID comes from the whole scenario
     * name; the profile name is cut to the sixteen characters a name may have.
     */
    static ServerPlayer scenarioPlayer(GameTestHelper helper, String scenario) {
        // A twenty-character scenario keeps only its first sixteen characters as the profile name,
        // and two scenarios sharing that prefix still get different UUIDs from their full names.
        String name = scenario.length() > 16 ? scenario.substring(0, 16) : scenario;
        ServerPlayer player = TestPlayers.get(helper.getLevel(), new GameProfile(
                UUID.nameUUIDFromBytes(("ans_gametest/" + scenario).getBytes(StandardCharsets.UTF_8)), name));
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 2.0, 2.5)));
        return player;
    }
}
