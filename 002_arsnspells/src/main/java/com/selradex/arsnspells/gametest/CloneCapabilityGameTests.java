/*
 * Checks that posting a player clone event carries the mod's cooldown and affinity attachments
 * across, according to the death flag. The test seeds an old player with an offensive cooldown end
 * and fire affinity 3, posts the clone onto a new player, and reads the new player's attachments.
 * A second pair of players repeats this with the death flag set. Each player comes from the same
 * helper with a fixed identity per scenario, so the two pairs never share data.
 */
package com.selradex.arsnspells.gametest;

import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.cooldown.CooldownCategory;
import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.data.AttachmentTypes;
import com.selradex.arsnspells.data.CooldownData;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Attachment lifetime across player clones: an End return keeps the category cooldowns and the
 * affinity, a death clears the cooldowns but still copies the affinity.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CloneCapabilityGameTests {

    private static final String FIRE = "irons_spellbooks:fire";

    private CloneCapabilityGameTests() {
    }

    @GameTest(template = "platform")
    public static void clone_endReturnKeepsCooldownsAndDeathResetsThem(GameTestHelper helper) {
        // The cooldown end sits 600 ticks past the current game time, so it is still in the future
        // when the checks run: a game time of 1000 gives 1600.
        long now = helper.getLevel().getGameTime();
        long end = now + 600L;

        ServerPlayer leaving = player(helper, "clone_end_old");
        ServerPlayer returned = player(helper, "clone_end_new");
        seed(leaving, end);

        // The false flag marks a clone that is not a death, which is the End return case.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(returned, leaving, false));

        long kept = cooldowns(returned).getLastCast(CooldownCategory.OFFENSIVE);
        helper.assertTrue(kept == end, "an End return keeps the category cooldown end " + end + ", got " + kept);
        helper.assertTrue(affinity(returned) == 3, "affinity is copied on an End return, got " + affinity(returned));

        // A death has to start the player with no cooldown at all.
        ServerPlayer dying = player(helper, "clone_death_old");
        ServerPlayer respawned = player(helper, "clone_death_new");
        seed(dying, end);

        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, dying, true));

        // Every category is checked, not only the offensive one that was seeded, so a death must
        // leave each category at 0.
        for (CooldownCategory category : CooldownCategory.values()) {
            helper.assertTrue(cooldowns(respawned).getLastCast(category) == 0L,
                    "death starts with no " + category + " cooldown");
        }
        helper.assertTrue(affinity(respawned) == 3, "affinity is copied on death too, got " + affinity(respawned));
        helper.succeed();
    }

    private static ServerPlayer player(GameTestHelper helper, String scenario) {
        // A name-based UUID built from the scenario string gives each scenario its own identity,
        // and that identity is the same on every run.
        return TestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.nameUUIDFromBytes(("ans_gametest/" + scenario).getBytes(StandardCharsets.UTF_8)), scenario));
    }

    private static void seed(ServerPlayer player, long end) {
        cooldowns(player).setLastCast(CooldownCategory.OFFENSIVE, end);
        AffinityData data = player.getData(AttachmentTypes.AFFINITY.get());
        // The delta makes the level land on 3 whatever it held before; a stored 1 gets 2 added.
        data.addLevel(FIRE, 3 - data.getLevel(FIRE));
    }

    private static CooldownData cooldowns(ServerPlayer player) {
        return player.getData(AttachmentTypes.COOLDOWN.get());
    }

    private static int affinity(ServerPlayer player) {
        return player.getData(AttachmentTypes.AFFINITY.get()).getLevel(FIRE);
    }
}
