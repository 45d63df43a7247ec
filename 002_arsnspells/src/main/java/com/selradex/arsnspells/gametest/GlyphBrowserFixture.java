package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Test fixture for the browser smoke: seeds a player's known glyphs and spellbook on the server
 * and drives a cast from a saved book. */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphBrowserFixture {
    private GlyphBrowserFixture() {}

    /** The imported Firebolt effect of the given level. */
    public static ImportedIronEffect bolt(int level) {
        return ImportedGlyphRegistration.effect(
                new ImportedGlyphKey(ResourceLocation.parse("irons_spellbooks:firebolt"), level));
    }

    @SubscribeEvent
    public static void seedRemote(PlayerTickEvent.Post event) {
        // On the browser smoke server, each player is seeded once, 30 ticks after joining.
        if (Boolean.getBoolean("ans.browserSmoke.server") && event.getEntity() instanceof ServerPlayer player
                && player.tickCount == 30) {
            seed(player);
        }
    }

    /**
     * paid is the drop in the pooled resource across the cast, healthRestored is the health
     * gained, and nativeCooldown tells whether Iron's heal ended up on its own cooldown.
     */
    public record CastResult(double paid, float healthRestored, boolean nativeCooldown) {}

    /** Puts an Archmage spellbook holding Self + imported Heal III into the main hand. */
    public static void equipCastFixture(ServerPlayer player) {
        ItemStack saved = ItemsRegistry.ARCHMAGE_SPELLBOOK.get().getDefaultInstance();
        new SpellCaster().setSpell(new Spell(MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 3))).saveToStack(saved);
        player.setItemInHand(InteractionHand.MAIN_HAND, saved);
    }

    public static CastResult castSavedBook(ServerPlayer player) {
        // Cooldowns, casting state and funds are reset first, so earlier casts do not carry into
        // this one.
        ImportedGlyphGameTests.clearCooldowns(player);
        IronsProxyCastDriver.resetCastingState(player);
        ImportedGlyphGameTests.fund(player);
        // Setting health two below max leaves room for the heal: max 20 gives 18. Health is capped
        // at max, so healthRestored is at most 2.
        float wounded = player.getMaxHealth() - 2.0f;
        player.setHealth(wounded);
        double before = ImportedGlyphGameTests.pools(player);
        SpellCasterRegistry.from(player.getMainHandItem()).castSpell(player.level(), player, InteractionHand.MAIN_HAND, null);
        return new CastResult(before - ImportedGlyphGameTests.pools(player),
                player.getHealth() - wounded,
                IronsProxyCastDriver.onNativeCooldown(player, "irons_spellbooks:heal"));
    }

    public static void seed(ServerPlayer player) {
        ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(player);
        // Emptying the list first means the glyph use below is what teaches Firebolt I, so the
        // check after it tests that path.
        cap.setKnownGlyphs(new ArrayList<>());
        player.setGameMode(GameType.SURVIVAL);

        // Teach Firebolt I through the physical glyph item in hand.
        if (bolt(1).isEnabled()) {
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    bolt(1).getGlyph().getDefaultInstance());
            bolt(1).getGlyph().use(player.level(), player, InteractionHand.MAIN_HAND);
            if (!cap.getKnownGlyphs().contains(bolt(1))) {
                throw new IllegalStateException("Physical glyph did not teach Firebolt I");
            }
        }

        // Projectile plus every imported effect with an odd base level or base level 10.
        ArrayList<AbstractSpellPart> learned = new ArrayList<>();
        learned.add(MethodProjectile.INSTANCE);
        for (Map.Entry<ImportedGlyphKey, ImportedIronEffect> entry :
                ImportedGlyphRegistration.effects().entrySet()) {
            // Effects with base levels 1, 3, 5, 7, 9 and 10 are learned, and even levels below 10
            // are skipped; an effect with base level 4 stays unknown.
            if (entry.getKey().baseLevel() % 2 == 1 || entry.getKey().baseLevel() == 10) learned.add(entry.getValue());
        }
        // This replaces the whole list, so what the glyph item taught survives only if it is part
        // of this selection.
        cap.setKnownGlyphs(learned);
        CapabilityRegistry.EventHandler.syncPlayerCap(player);

        ItemStack book = ItemsRegistry.ARCHMAGE_SPELLBOOK.get().getDefaultInstance();
        new SpellCaster().setSpell(new Spell(MethodProjectile.INSTANCE)).saveToStack(book);
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Push the new book to the player's inventory menu.
        player.inventoryMenu.broadcastChanges();
    }
}
