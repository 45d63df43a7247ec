/*
 * Runs the player-clone capability handler in one game test. Two pairs of scenario players are
 * used, and the old player of each pair is seeded with an offensive cooldown end and fire affinity
 * 3. The handler then copies onto the new player, once as a non-death clone and once as a death
 * clone. The non-death copy must keep the exact cooldown end and the affinity. The death copy must
 * have every category cleared but still keep the affinity. A CooldownData loaded from an empty tag
 * must report no cooldown.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.cooldown.CooldownCategory;
import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.data.CooldownData;
import com.selradex.arsnspells.data.ModCapabilityProvider;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Clone-copies survive the real {@link ModCapabilityProvider#onPlayerClone}
 * handler: an End-portal return keeps the remaining cooldown (on the current
 * game-time clock) and the affinity; death resets the cooldowns.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CloneCapabilityGameTests {
    /**
     * Affinity key shared by seeding and reading, so both touch the same level.
     */
    private static final String FIRE = "irons_spellbooks:fire";

    private CloneCapabilityGameTests() {
    }

    @GameTest(m_177046_ = "platform")
    public static void clone_endReturnKeepsCooldownsAndDeathResetsThem(GameTestHelper helper) {
        long now = helper.m_177100_().m_46467_();
        // Example: with now at 1000, end is 1600, leaving 600 remaining.
        long end = now + 600L;

        ServerPlayer leaving = CrossCastGameTests.scenarioPlayer(helper, "clone_end_old");
        ServerPlayer returned = CrossCastGameTests.scenarioPlayer(helper, "clone_end_new");
        seed(leaving, end);

        // The false flag marks a non-death clone, the End-return path.
        ModCapabilityProvider.onPlayerClone(new PlayerEvent.Clone(returned, leaving, false));

        long kept = cooldowns(returned).getCooldownEnd(CooldownCategory.OFFENSIVE);
        helper.m_246336_(kept == end, "an End return keeps the category cooldown end " + end + ", got " + kept);
        // Kept was already asserted equal to end, so this holds only if the clock reads the same
        // value as now did.
        helper.m_246336_(kept - helper.m_177100_().m_46467_() == end - now,
                "with the same remaining time under the current game-time clock");
        helper.m_246336_(affinity(returned) == 3, "affinity is copied on an End return, got " + affinity(returned));

        ServerPlayer dying = CrossCastGameTests.scenarioPlayer(helper, "clone_death_old");
        ServerPlayer respawned = CrossCastGameTests.scenarioPlayer(helper, "clone_death_new");
        seed(dying, end);

        // The true flag marks a death clone.
        ModCapabilityProvider.onPlayerClone(new PlayerEvent.Clone(respawned, dying, true));

        // Checks every category, not just the seeded OFFENSIVE one.
        for (CooldownCategory category : CooldownCategory.values()) {
            helper.m_246336_(cooldowns(respawned).getCooldownEnd(category) == 0L,
                    "death starts with no " + category + " cooldown");
        }
        helper.m_246336_(affinity(respawned) == 3, "affinity is copied on death too, got " + affinity(respawned));

        CooldownData legacy = new CooldownData();
        legacy.load(new CompoundTag());
        helper.m_246336_(legacy.getCooldownEnd(CooldownCategory.OFFENSIVE) == 0L,
                "a save without BridgeCooldowns loads as no cooldowns");

        helper.m_177412_();
    }

    private static void seed(ServerPlayer player, long end) {
        cooldowns(player).setCooldownEnd(CooldownCategory.OFFENSIVE, end);
        AffinityData data = player.getCapability(AffinityData.AFFINITY_DATA)
                .orElseThrow(IllegalStateException::new);
        // Tops the fire affinity up to exactly level 3.
        data.addLevel(FIRE, 3 - data.getLevel(FIRE));
    }

    private static CooldownData cooldowns(ServerPlayer player) {
        return player.getCapability(CooldownData.COOLDOWN_CAP).orElseThrow(IllegalStateException::new);
    }

    private static int affinity(ServerPlayer player) {
        // Yields -1 when the capability is absent, so a failed message shows "got -1" rather than
        // a real level.
        return player.getCapability(AffinityData.AFFINITY_DATA).map(data -> data.getLevel(FIRE)).orElse(-1);
    }
}
