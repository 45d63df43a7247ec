/*
 * Checks, against one example server started for the whole class, how Ars mana bonuses reach
 * Iron's pool. Covered are the maximum-mana ceiling in each unification mode, its return after
 * respawn, dimension change and relog, the Ars regeneration effect carried over as an Iron's
 * regeneration modifier, and the per-point conversion between the two regeneration systems. Mode
 * changes go through the same settings payload a client sends, so each test that depends on a mode
 * sets it first. Shared config values changed by a test are put back before it ends, so later
 * tests see the defaults.
 */
package com.selradex.arsnspells.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.AnsFeatureCleanup;
import com.selradex.arsnspells.bridge.AnsModifierIdentities;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.bridge.ManaRegenBridge;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.ConfigAuthority;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.network.SettingsApplyPayload;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.network.SyncManaPacket;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ceiling and regeneration jobs: Ars bonuses carried over to Iron's pool as the server runs. */
class ArsBonusesTest {

    /**
     * Static, because the one server started in start keeps using this directory for every test in
     * the class.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by all tests, so state left on it by one test is seen by the next.
     */
    static ExampleServer example;

    @BeforeAll
    static void start() throws Exception {
        // The mode helper asserts that its payload took effect, so the example must start at a
        // level whose settings changes are applied.
        example = ExampleServer.start(ConfigAuthority.OPERATOR_LEVEL, dir);
    }

    /**
     * Sends a settings change as the example player under a fresh request id, then runs the queued
     * server tasks so the change is in force before the current bridge mode is read back and
     * compared.
     */
    private static void mode(String mode) {
        NetworkRegistry.handleFromClient(example.player,
                new SettingsApplyPayload(UUID.randomUUID(), Map.of("mana_unification_mode", mode)));
        // Handling the payload only queues the work; without running the tasks, the assertion
        // below would still see the old mode.
        example.server.runAllTasks();
        assertEquals(mode, BridgeManager.getCurrentMode().getConfigName());
    }

    /**
     * Each call is one full server tick, and the tests count 20 of them as one second.
     */
    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            example.server.tickServer();
        }
    }

    /** A player of this name joins the server, as the example's own does. */
    private static ServerPlayer join(String name, ItemStack helmet) {
        // The id is derived from the name bytes, so joining again under the same name gives the
        // same profile id, which the relog case depends on.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(example.server, example.overworld, profile);
        // Worn before placement, so the gear is already there when the login handlers run.
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        example.server.getPlayerList().placeNewPlayer(player);
        // Posted by hand so the mod's login handlers run as they would for a real join.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A helmet that adds {@code amount} to Ars's maximum. */
    private static ItemStack arsHelmet(double amount) {
        // Any item serves: only the attribute-modifier component matters, adding amount to Ars's
        // maximum while worn in the head slot.
        ItemStack helmet = new ItemStack(Items.PAPER);
        helmet.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                .add(PerkAttributes.MAX_MANA, new AttributeModifier(ResourceLocation.parse("test:ars_helmet"), amount,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HEAD)
                .build());
        return helmet;
    }

    private static double ironsMax(ServerPlayer player) {
        // The final attribute value with every modifier applied, not the base value.
        return player.getAttributeValue(AttributeRegistry.MAX_MANA);
    }

    /**
     * Under iss_primary Iron's pool pays, so Ars gear must raise Iron's ceiling: the default 100
     * plus the helmet's 250 gives 350 after one tick.
     */
    @Test
    void underIssPrimaryArsGearRaisesIronsCeilingForTheClientWhichSurvivesRespawnDimensionChangeAndRelog() {
        mode("iss_primary");
        ServerPlayer player = join("Ceiling", arsHelmet(250));
        ticks(1);
        assertEquals(350.0, ironsMax(player), 1.0E-6);
        // The attribute must be queued for sync, or the client would go on showing the old
        // ceiling.
        assertTrue(player.getAttributes().getAttributesToSync().contains(player.getAttribute(AttributeRegistry.MAX_MANA)));
        IManaBridge pool = BridgeManager.getBridge();
        // Filling the pool to the new ceiling lets the relog check detect whether a lower ceiling
        // ever clamps the balance.
        pool.setMana(player, 350.0F);

        // A respawned or moved player comes without this mod's modifiers; the event puts them back.
        for (PlayerEvent event : new PlayerEvent[]{
                new PlayerEvent.PlayerRespawnEvent(player), new PlayerEvent.PlayerChangedDimensionEvent(player)}) {
            // Stripping the mod's modifiers first mirrors a fresh entity, so only the event itself
            // can restore the 350.
            AnsFeatureCleanup.removeAll(player);
            // Emptied so the packet check below sees only what the event sent.
            player.connection.clearSent();
            NeoForge.EVENT_BUS.post(event);
            assertEquals(350.0, ironsMax(player), 1.0E-6, event.getClass().getSimpleName());
            // A mana sync packet must follow, so the client's display matches the restored
            // ceiling.
            assertTrue(player.connection.sent().stream().anyMatch(SyncManaPacket.class::isInstance));
        }

        // Relog: a new entity for the same profile, wearing what it wore, has its ceiling at login; the
        // regeneration that follows must not clamp the balance.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The old entity is removed before the rejoin, so two entities with the same profile id
        // are never listed at once.
        example.server.getPlayerList().remove(player);
        ServerPlayer back = join("Ceiling", arsHelmet(250));
        // Checked straight after the join, before any tick, so the login handler itself must set
        // the ceiling.
        assertEquals(350.0, ironsMax(back), 1.0E-6);
        // Ten ticks of regeneration: had the ceiling dropped to 100 at any point, the balance of
        // 350 would have been cut down.
        ticks(10);
        assertEquals(350.0, pool.getMana(back), 1.0E-6);
    }

    /**
     * The ceiling is worked out again each tick from the mode, the conversion rate and Iron's own
     * modifiers, and is never below what Iron's attribute gives on its own.
     */
    @Test
    void theCeilingFollowsTheModeTheRateAndIronsOwnMultipliersAndNeverDropsBelowIronsOwn() {
        mode("ars_primary");
        ServerPlayer player = join("Rules", ItemStack.EMPTY);
        AttributeInstance irons = player.getAttribute(AttributeRegistry.MAX_MANA);
        // Iron's own 500 above Ars's 100: no negative amount pulls it down.
        irons.setBaseValue(500.0);
        ticks(1);
        assertEquals(500.0, ironsMax(player), 1.0E-6);

        // Ars's own maximum, reached through Iron's own doubling.
        irons.setBaseValue(100.0);
        // An ADD_MULTIPLIED_BASE of 1.0 doubles the base, so Iron's own value is 200 before any of
        // the mod's modifiers.
        irons.addTransientModifier(new AttributeModifier(ResourceLocation.parse("test:irons_double"), 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        player.setItemSlot(EquipmentSlot.HEAD, arsHelmet(250));
        ticks(1);
        // Ars's maximum here is 100 + 250 = 350. Iron's own value is 200, so the mod must add just
        // the 150 gap, taking Iron's doubling into account rather than letting it double the
        // amount.
        assertEquals(350.0, ironsMax(player), 1.0E-6);

        // iss_primary: the doubling multiplies the converted gear too, 200 + 2 × 250.
        mode("iss_primary");
        ticks(1);
        assertEquals(700.0, ironsMax(player), 1.0E-6);

        // At rate 2 Ars's whole maximum (350 × 2) outweighs Iron's own with the converted gear (100 + 500).
        irons.removeModifier(ResourceLocation.parse("test:irons_double"));
        // Set on the shared config and reset to 1.0 below, so later tests keep the default rate.
        AnsConfig.CONVERSION_RATE_ARS_TO_IRON.set(2.0);
        ticks(1);
        assertEquals(700.0, ironsMax(player), 1.0E-6);
        // An effect's 50 on Ars's maximum is carried over once, at rate 2, beside that maximum.
        MobEffect boost = new MobEffect(MobEffectCategory.BENEFICIAL, 0) {}.addAttributeModifier(PerkAttributes.MAX_MANA,
                ResourceLocation.parse("test:ars_boost"), 50.0, AttributeModifier.Operation.ADD_VALUE);
        // 400 ticks outlasts the single tick that follows, so the effect is active when the
        // ceiling is read.
        player.addEffect(new MobEffectInstance(Holder.direct(boost), 400, 0));
        ticks(1);
        // (350 + 50) × 2 = 800; counting the effect's 50 a second time would give more.
        assertEquals(800.0, ironsMax(player), 1.0E-6);
        // Effects and rate are cleared so none of this leaks into later tests on the shared
        // server.
        player.removeAllEffects();
        AnsConfig.CONVERSION_RATE_ARS_TO_IRON.set(1.0);

        mode("separate");
        ticks(1);
        // In separate mode nothing is carried over, even with the helmet still worn, leaving
        // Iron's base of 100.
        assertEquals(100.0, ironsMax(player), 1.0E-6, "Iron's own");
    }

    /** Iron's mana the player regains over one second, from empty. */
    private static double ironsRegainedInASecond(ServerPlayer player) {
        // Reads and writes Iron's own pool through the native bridge, whatever pool the current
        // mode has paying.
        IManaBridge irons = BridgeManager.getNativeIronsBridge();
        irons.setMana(player, 0.0F);
        // Twenty ticks, one second.
        ticks(20);
        return irons.getMana(player);
    }

    /**
     * Under iss_primary the Ars regeneration effect must appear as a modifier on Iron's
     * MANA_REGEN. That modifier must go when the effect ends or when Ars's own pool takes over.
     */
    @Test
    void anArsRegenerationEffectSpeedsUpThePayingPoolAndLeavesNoModifierBehind() {
        mode("iss_primary");
        ServerPlayer player = join("Regen", ItemStack.EMPTY);
        Holder<MobEffect> manaRegen = BuiltInRegistries.MOB_EFFECT
                .getHolder(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "mana_regen")).orElseThrow();
        AttributeInstance regen = player.getAttribute(AttributeRegistry.MANA_REGEN);
        // A baseline without the effect, so the next assertion measures only the effect's share.
        double plain = ironsRegainedInASecond(player);

        // 30 ticks lasts through the 20-tick measurement and runs out within the 11 ticks that
        // follow.
        player.addEffect(new MobEffectInstance(manaRegen, 30, 0));
        // One Ars point every 5 ticks is 4 Ars mana a second, which Iron's now regains on top.
        assertEquals(plain + 4.0, ironsRegainedInASecond(player), 1.0E-4);
        ticks(11);
        assertNull(regen.getModifier(AnsModifierIdentities.ARS_POTION_MANA_REGEN), "the effect ran out");

        player.addEffect(new MobEffectInstance(manaRegen, 400, 0));
        // One tick is enough for the modifier to appear from a newly added effect.
        ticks(1);
        assertNotNull(regen.getModifier(AnsModifierIdentities.ARS_POTION_MANA_REGEN));
        mode("ars_primary");
        ticks(1);
        assertNull(regen.getModifier(AnsModifierIdentities.ARS_POTION_MANA_REGEN), "Ars's own pool pays now");
        // Mode and effects are restored for the tests that share this server.
        mode("iss_primary");
        player.removeAllEffects();
    }

    /**
     * Both conversion modes between the two systems' per-point regeneration, and the case where
     * Iron's multiplier is 0.
     */
    @Test
    void regenerationConvertsByEqualEffectOrAgainstTheReferencePoolAndNeverDividesByZero() {
        // No mode is set here: the conversion is a plain calculation for the given player.
        ServerPlayer player = join("Convert", ItemStack.EMPTY);
        // One Ars point gives 4 Ars mana a second; one point of Iron's, 2 % of its 100 a second.
        assertEquals(2.0, ManaRegenBridge.convertArsToIrons(1.0, player), 1.0E-9);
        // The inverse of the 2.0 above: one Iron point's 2 a second is half of one Ars point's 4.
        assertEquals(0.5, ManaRegenBridge.convertIronsToArs(1.0, player), 1.0E-9);
        AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION.set("REFERENCE_POOL");
        AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL.set(400.0);
        AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER.set(3.0);
        // Reference-pool mode gives 1.5 rather than 2.0, so the result follows the configured pool
        // and multiplier, not only each system's own rate.
        assertEquals(1.5, ManaRegenBridge.convertArsToIrons(1.0, player), 1.0E-9);
        ServerConfigs.MANA_REGEN_MULTIPLIER.set(0.0);
        // With Iron's multiplier at 0, an Iron point regains nothing. The result must be exactly
        // 0, not infinity or NaN, and the assertion has no tolerance.
        assertEquals(0.0, ManaRegenBridge.convertArsToIrons(1.0, player));
        // Every value changed here is put back, so later tests see the defaults.
        ServerConfigs.MANA_REGEN_MULTIPLIER.set(1.0);
        AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION.set("EQUAL_EFFECT");
        AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER.set(1.0);
    }
}
