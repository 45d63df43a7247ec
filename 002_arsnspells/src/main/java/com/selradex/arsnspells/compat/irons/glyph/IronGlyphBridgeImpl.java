/*
 * Connects the glyph system to Iron's spell registry. It reports spells, levels, costs and cast
 * times, reads and writes single-spell scrolls, and checks Iron's own refusal rules. execute runs
 * one imported cast in a fixed order: it posts the pre-cast event, builds a detached MagicData
 * that shares the player's recasts and cooldowns, and routes the glyph's target into an
 * AdapterFrame chosen by Family. It then checks native preconditions, lets the on-cast event
 * settle level and cost, pays through the gate, runs onCast, moves the spawned projectiles or
 * summons, and notifies the client. Recast or cooldown bookkeeping, slot reset and leaving the
 * invocation scope happen in finally, so they run on every exit path. Charges and channels are
 * started here but are carried on by IronGlyphCharge and IronGlyphChannel.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.glyph.IronGlyphBridge;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.SpellInventoryEntry;
import com.selradex.arsnspells.glyph.recipe.ScrollReading;
import com.selradex.arsnspells.glyph.runtime.AdapterFrame;
import com.selradex.arsnspells.glyph.runtime.GlyphArithmetic;
import com.selradex.arsnspells.glyph.runtime.GlyphChannel;
import com.selradex.arsnspells.glyph.runtime.GlyphCharge;
import com.selradex.arsnspells.glyph.runtime.GlyphInvocationScope;
import com.selradex.arsnspells.glyph.runtime.GlyphRequest;
import com.selradex.arsnspells.mixin.irons.MagicDataAccessor;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;
import com.selradex.arsnspells.util.LogThrottle;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.datagen.DamageTypeTagGenerator;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.curios.CurioBaseItem;
import io.redspace.ironsspellbooks.network.casting.OnClientCastPacket;
import io.redspace.ironsspellbooks.player.SpinAttackType;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.spells.ender.TeleportSpell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Iron's Spells implementation of {@link IronGlyphBridge}: reads Iron's spell registry and scrolls,
 * and runs imported glyph casts through the native spell.
 */
public final class IronGlyphBridgeImpl implements IronGlyphBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger(IronGlyphBridgeImpl.class);

    /**
     * The {@link CastSource} reported on every event posted here and passed to every
     * {@code checkPreCastConditions} / {@code onCast} call.
     */
    private static final CastSource SOURCE = CastSource.SPELLBOOK;

    /**
     * Reflective handles to {@code getDistance(int, LivingEntity)}, resolved once per spell class.
     */
    private static final Map<Class<?>, Method> DISTANCE = new ConcurrentHashMap<>();

    /**
     * Teleport range used when {@code getDistance} cannot be read.
     */
    static final float FALLBACK_TELEPORT_RANGE = 24f;

    /**
     * Reports the bridge as usable with no runtime check of its own.
     */
    @Override public boolean available() {
        return true;
    }

    /**
     * Delegates entirely to the IronsSpellInventory snapshot.
     */
    @Override public List<SpellInventoryEntry> inventory() {
        return IronsSpellInventory.snapshot();
    }

    /**
     * An unknown id or the registry's none spell yields a not-present entry with max 0 and no
     * rarities. Otherwise rarities are listed for levels 1..registeredMax, the caller's count and
     * not the spell's own maximum. For example, registeredMax 3 gives the rarity names for levels
     * 1, 2 and 3.
     */
    @Override public GlyphBehaviorSnapshot.LiveSpell liveSpell(ResourceLocation spellId, int registeredMax) {
        AbstractSpell spell = SpellRegistry.REGISTRY.get(spellId);
        if (spell == null || spell == SpellRegistry.none()) {
            return new GlyphBehaviorSnapshot.LiveSpell(false, false, 0, List.of());
        }
        // Floored at 1 so a spell reporting a max level of 0 still reads as castable at level 1.
        int max = Math.max(1, spell.getMaxLevel());
        // The capacity is clamped because ArrayList throws on a negative capacity. A registeredMax
        // of 0 or less simply produces an empty list.
        List<String> rarities = new ArrayList<>(Math.max(0, registeredMax));
        for (int level = 1; level <= registeredMax; level++) {
            rarities.add(spell.getRarity(level).name());
        }
        return new GlyphBehaviorSnapshot.LiveSpell(true, spell.isEnabled(), max, rarities,
                spell.getSchoolType().getId(), spell.requiresLearning(),
                Math.max(1, spell.getMinLevel()));
    }

    /**
     * An unknown spell returns the requested level unchanged. Otherwise the spell itself decides
     * the effective level for this player.
     */
    @Override public int levelFor(ResourceLocation spellId, int level, ServerPlayer player) {
        AbstractSpell spell = spell(spellId);
        return spell == null ? level : spell.getLevelFor(level, player);
    }

    @Override public boolean hasLearned(ServerPlayer player, ResourceLocation spellId) {
        // Iron's own learning check. An unregistered spell reads as not learned.
        AbstractSpell spell = SpellRegistry.REGISTRY.get(spellId);
        // A spell that does not require learning counts as learned for every player.
        return spell != null && (!spell.requiresLearning() || spell.isLearned(player));
    }

    // ---- scroll I/O -----------------------------------------------------

    /**
     * Only Iron's plain scroll item counts as a scroll here; other items sharing the {@link Scroll} class
     * are rejected.
     */
    private static final ResourceLocation SCROLL_ITEM =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "scroll");

    /**
     * An empty stack is rejected first. Both the class check and the registry-key check must pass.
     */
    @Override public boolean isScrollItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof Scroll
                && SCROLL_ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * The checks run in a fixed order, and the first match decides the result. Exported components
     * are tested before the item type, so an exported stack reads EXPORTED even when it is not
     * Iron's scroll item. Any exception while reading the container becomes MALFORMED.
     */
    @Override public ScrollReading readScroll(ItemStack stack) {
        if (stack.isEmpty()) return ScrollReading.EMPTY;
        if (CrossModSpellComponents.has(stack)) return ScrollReading.EXPORTED;
        if (!isScrollItem(stack)) return ScrollReading.NOT_A_SCROLL;
        try {
            ISpellContainer container = ISpellContainer.get(stack);
            // A missing container and an empty container both read as BLANK.
            if (container == null || container.isEmpty()) return ScrollReading.BLANK;

            List<SpellSlot> active = container.getActiveSpells();
            // Two or more active spells read as MULTIPLE whatever the container's capacity.
            if (active.size() > 1) return ScrollReading.MULTIPLE;

            // With zero active spells the result is BLANK. With exactly one active spell in a
            // container whose capacity is not 1 (say 2), the result is MALFORMED.
            if (container.getMaxSpellCount() != 1 || active.isEmpty()) {
                // Not a single-spell container: nothing importable on it.
                return active.isEmpty() ? ScrollReading.BLANK : ScrollReading.MALFORMED;
            }

            SpellData data = active.get(0).spellData();
            AbstractSpell spell = data == null ? null : data.getSpell();
            // A slot without spell data, or holding the none spell, reads as BLANK rather than
            // MALFORMED.
            if (spell == null || spell == SpellRegistry.none()) return ScrollReading.BLANK;
            ResourceLocation id = spell.getSpellResource();
            // A scroll carrying one of our exported proxy spells is not an Iron spell to import.
            if (ArsCrossProxyRegistry.poolIdOf(id) > 0) return ScrollReading.EXPORTED;
            // The level must lie within the spell's own min..max. For example, level 0 on a spell
            // with min 1 returns invalidLevel(id, 0), so the caller can report both the id and the
            // bad level.
            int level = data.getLevel();
            if (level < spell.getMinLevel() || level > spell.getMaxLevel()) {
                return ScrollReading.invalidLevel(id, level);
            }
            return ScrollReading.spell(id, level);
        } catch (RuntimeException unreadable) {
            // Never let one bad scroll take the UI with it.
            return ScrollReading.MALFORMED;
        }
    }

    /**
     * An unknown spell yields ItemStack.EMPTY. The level is written as given, with no range check
     * here.
     */
    @Override public ItemStack scrollStack(ResourceLocation spellId, int level) {
        AbstractSpell spell = spell(spellId);
        if (spell == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(ItemRegistry.SCROLL.get());
        // Writes a single-spell container for this spell and level onto the new scroll stack.
        ISpellContainer.createScrollContainer(spell, level, stack);
        return stack;
    }

    @Override public int schoolColor(ResourceLocation spellId) {
        AbstractSpell spell = spell(spellId);
        // Fixed colour returned for an unknown spell.
        if (spell == null) return 0x9B6BD6;
        // The school's targeting tint, clamped and packed as RGB.
        Vector3f color = spell.getSchoolType().getTargetingColor();
        // Each channel is clamped to 0..1 before scaling, so every component stays within 0..255
        // and the shifts cannot spill into a neighbouring byte. For example, (1.2, 0.5, -0.1)
        // gives r 255, g round(127.5)=128 and b 0, packed as 0xFF8000.
        int r = Math.round(Math.max(0, Math.min(1f, color.x())) * 255f);
        int g = Math.round(Math.max(0, Math.min(1f, color.y())) * 255f);
        int b = Math.round(Math.max(0, Math.min(1f, color.z())) * 255f);
        return (r << 16) | (g << 8) | b;
    }

    @Nullable
    static AbstractSpell spell(ResourceLocation id) {
        // The shared lookup for most methods here: both a missing entry and the registry's none
        // spell come back as null.
        AbstractSpell spell = SpellRegistry.REGISTRY.get(id);
        return spell == null || spell == SpellRegistry.none() ? null : spell;
    }

    // ---- execution ------------------------------------------------------

    /**
     * Iron's native cast checks, minus mana: returns the refusal message, or {@code null} when the cast
     * may proceed. Mana is charged later, in {@link #execute}.
     */
    @Override public Component nativeRefusal(ServerPlayer player, ResourceLocation spellId, boolean checkCooldown) {
        // The checks run in order: registration, enabled, adventure mode, learning, then optional
        // cooldown. The first failing check's message is returned.
        AbstractSpell spell = spell(spellId);
        if (spell == null) return Component.translatable("ars_n_spells.glyph.dormant.spell_not_registered");
        if (!spell.isEnabled()) return Component.translatable("ars_n_spells.glyph.dormant.spell_disabled_by_irons");
        // Adventure-mode players are refused only when the server config enables that rule.
        if (ServerConfigs.DISABLE_ADVENTURE_MODE_CASTING.get()
                && player.gameMode.getGameModeForPlayer() == GameType.ADVENTURE) {
            return Component.translatable("ui.irons_spellbooks.cast_error_adventure");
        }
        if (spell.requiresLearning() && !spell.isLearned(player)) {
            return Component.translatable("ui.irons_spellbooks.cast_error_unlearned");
        }
        // With checkCooldown false the cooldown is ignored entirely, and only the earlier checks
        // apply.
        if (checkCooldown) {
            MagicData real = MagicData.getPlayerMagicData(player);
            // Creative players bypass the cooldown unless the CREATIVE_COOLDOWN server config is
            // on.
            if (real.getPlayerCooldowns().isOnCooldown(spell)
                    && (!player.isCreative() || ServerConfigs.CREATIVE_COOLDOWN.get())) {
                return Component.translatable("ui.irons_spellbooks.cast_error_cooldown", spell.getDisplayName(player));
            }
        }
        return null;
    }

    @Override public boolean hasPendingRecast(ServerPlayer player, ResourceLocation spellId) {
        // Recasts are keyed by the string form of the spell id.
        return MagicData.getPlayerMagicData(player).getPlayerRecasts().hasRecastForSpell(spellId.toString());
    }

    /**
     * An unknown spell costs 0 mana.
     */
    @Override public int manaCost(ResourceLocation spellId, int level) {
        AbstractSpell spell = spell(spellId);
        return spell == null ? 0 : spell.getManaCost(level);
    }

    @Override public boolean chargesMana(ServerPlayer player) {
        // Creative players pay no mana unless the CREATIVE_MANA_COST server config is on.
        return !player.isCreative() || ServerConfigs.CREATIVE_MANA_COST.get();
    }

    @Override public int effectiveCastTime(ResourceLocation spellId, int level, ServerPlayer player) {
        AbstractSpell spell = spell(spellId);
        // An unknown spell has a cast time of 0 ticks.
        return spell == null ? 0 : spell.getEffectiveCastTime(level, player);
    }

    /**
     * Interruption needs all three of these: the spell allows it for this player, the damage type
     * is not tagged to be ignored by long casts, and the concentration amulet is not equipped. An
     * unknown spell is never interrupted.
     */
    @Override public boolean interruptsCharge(ResourceLocation spellId, ServerPlayer player, DamageSource source) {
        AbstractSpell spell = spell(spellId);
        return spell != null
                && spell.canBeInterrupted(player)
                && !source.is(DamageTypeTagGenerator.LONG_CAST_IGNORE)
                && !((CurioBaseItem) ItemRegistry.CONCENTRATION_AMULET.get()).isEquippedBy(player);
    }

    @Override
    public GlyphCharge startCharge(GlyphRequest request, int castTimeTicks, Component[] refusalOut) {
        // refusalOut is a one-element out-parameter. A null return means refused, with the reason
        // written to slot 0. The same array is handed to IronGlyphCharge.start for its own
        // refusals.
        AbstractSpell spell = spell(request.key().ironSpellId());
        if (spell == null) {
            refusalOut[0] = Component.translatable("ars_n_spells.glyph.dormant.spell_not_registered");
            return null;
        }
        return IronGlyphCharge.start(spell, request, castTimeTicks, refusalOut);
    }

    /**
     * A fresh {@link MagicData} to cast against, sharing the player's real recasts and cooldowns by
     * reference, so the native cast never touches the player's own casting state.
     */
    static MagicData childSlot(ServerPlayer player) {
        MagicData real = MagicData.getPlayerMagicData(player);
        // Because the recast and cooldown objects are shared, whatever the native cast does to
        // them shows on the player's real data. Mana, cast data and the rest of the casting state
        // stay on this throwaway instance.
        MagicData child = new MagicData();
        child.getSyncedData();
        ((MagicDataAccessor) child).arsnspells$setPlayerRecasts(real.getPlayerRecasts());
        ((MagicDataAccessor) child).arsnspells$setPlayerCooldowns(real.getPlayerCooldowns());
        return child;
    }

    /**
     * Returns one of four outcomes. A plain refusal means nothing was charged. REFUSED_AT_PAYMENT
     * means the gate declined the cost. COMPLETED means the cast ran. FAILED_AFTER_EFFECT means
     * something threw once the effect had begun. The local flags below record how far the cast
     * got, so the catch and finally blocks can tell which outcome applies.
     */
    @Override public ExecutionResult execute(GlyphRequest request, PaymentGate gate) {
        AbstractSpell spell = spell(request.key().ironSpellId());
        ServerPlayer player = request.caster();
        if (spell == null) {
            return ExecutionResult.refused(Component.translatable("ars_n_spells.glyph.dormant.spell_not_registered"));
        }
        ServerLevel level = player.serverLevel();
        MagicData real = MagicData.getPlayerMagicData(player);
        MagicData child = null;
        boolean effectStarted = false;
        boolean paid = false;
        boolean hadRecast = false;
        // -1 marks that the on-cast event has not yet run.
        int finalLevel = -1;

        // Everything spawned inside this scope is attributed to this invocation.
        GlyphInvocationScope.enter(request.invocationId());
        // The scope is entered just before this try, so the exit in finally pairs with it on every
        // return and exception.
        try {
            // The event is posted at the request's native level. A cancelled event refuses before
            // any slot is built or anything is charged.
            SpellPreCastEvent pre = new SpellPreCastEvent(player, spell.getSpellId(), request.nativeLevel(), spell.getSchoolType(), SOURCE);
            if (NeoForge.EVENT_BUS.post(pre).isCanceled()) {
                return ExecutionResult.refused(Component.translatable("ars_n_spells.glyph.refused.vetoed",
                        spell.getDisplayName(player)));
            }

            // child stays null on the veto path above, which is why the cleanup in finally checks
            // it.
            child = childSlot(player);
            Family family = Family.of(request.entry());
            // A self hit on a teleport entry skips destination solving and sets no teleport data
            // on the child.
            if (family == Family.TELEPORT && !request.selfHit()) {
                Vec3 destination = teleportDestination(spell, request, level);
                // An unreachable or unsafe target is refused before anything has run.
                if (destination == null) {
                    return ExecutionResult.refused(Component.translatable(
                            "ars_n_spells.glyph.refused.teleport_unsafe", spell.getDisplayName(player)));
                }
                // Stored as the child's cast data. That is also what the client packet later
                // carries, unless the cast replaces it.
                child.setAdditionalCastData(new TeleportSpell.TeleportData(destination));
            }

            // The same frame wraps both the precondition check and onCast. For projectile and
            // summon families it also collects the spawned entities that place() moves afterwards.
            AdapterFrame frame = frame(family, request, player);
            // A final copy is needed for the lambdas, because child is reassigned and so is not
            // effectively final.
            final MagicData slot = child;
            boolean ready = AdapterFrame.call(frame, () -> spell.checkPreCastConditions(level, request.nativeLevel(), player, slot));
            if (!ready) {
                return ExecutionResult.refused(Component.translatable(
                        "ars_n_spells.glyph.refused.native_condition", spell.getDisplayName(player)));
            }

            // Read before the on-cast event and before payment. It makes a recast free and drives
            // the bookkeeping in finally.
            hadRecast = real.getPlayerRecasts().hasRecastForSpell(spell.getSpellId());
            // Listeners may change the level and mana cost.
            SpellOnCastEvent onCast = new SpellOnCastEvent(player, spell.getSpellId(), request.nativeLevel(), spell.getManaCost(request.nativeLevel()), spell.getSchoolType(), SOURCE);
            NeoForge.EVENT_BUS.post(onCast);
            // Floored at 1, so a listener that sets the level to 0 or below still casts at level
            // 1.
            finalLevel = Math.max(1, onCast.getSpellLevel());

            // Charged after the events decided the cost; a recast is free. The effect has not begun, so
            // refusing is still safe.
            if (!hadRecast && !gate.pay(Math.max(0, onCast.getManaCost()), finalLevel)) {
                return new ExecutionResult(Stage.REFUSED_AT_PAYMENT, Component.translatable(
                        "ars_n_spells.glyph.refused.unpaid",
                        spell.getDisplayName(player)), false, finalLevel);
            }
            // Reports paid only when the gate actually charged. A recast cast reports unpaid.
            paid = !hadRecast;
            // Set before onCast, so an exception inside onCast counts as FAILED_AFTER_EFFECT and
            // the cooldown is still committed.
            effectStarted = true;
            PaymentTimeline.record(player.getUUID(), -1L,
                    PaymentTimeline.Kind.NATIVE_EFFECT, spell.getSpellId(),
                    "imported level=" + finalLevel);

            final int castLevel = finalLevel;
            // Runs at the event-adjusted level, not the request's native level.
            AdapterFrame.run(frame, () -> spell.onCast(level, castLevel, player, SOURCE, slot));

            // Must follow onCast, because it works on the entities the frame captured during it.
            place(family, request, frame.spawned, player);
            // Done before the child is reset in finally and thrown away.
            propagateVisualState(child, real);
            // The child's cast data is what the client renders the cast from.
            ICastData castData = child.getAdditionalCastData();

            // Sent only to the caster.
            PacketDistributor.sendToPlayer(player,
                    new OnClientCastPacket(spell.getSpellId(), finalLevel, SOURCE, castData));
            return new ExecutionResult(Stage.COMPLETED, null, paid, finalLevel);
        } catch (RuntimeException | LinkageError failure) {
            // LinkageError is caught alongside runtime failures, so a missing class or method in
            // the loaded spell mod turns into a result instead of propagating.
            LOGGER.warn("[ImportedGlyphs] {} failed {} its effect began: {}",
                    request.key(), effectStarted ? "after" : "before", failure.toString());
            LOGGER.debug("[ImportedGlyphs] failure", failure);
            Component why = Component.translatable("ars_n_spells.glyph.refused.failed", spell.getDisplayName(player));
            // A failure before the effect is a plain refusal. A failure after it keeps paid and
            // finalLevel, so the caller knows whether mana was taken.
            return effectStarted
                    ? new ExecutionResult(Stage.FAILED_AFTER_EFFECT, why, paid, finalLevel)
                    : ExecutionResult.refused(why);
        } finally {
            // Bookkeeping and cleanup failures are contained so they cannot replace the result above or
            // skip each other.
            try {
                // Runs only when the effect began, so a refused cast leaves the player's recasts
                // and cooldown untouched.
                if (effectStarted) commitRecastOrCooldown(spell, player, real, hadRecast, request.applyCooldown());
            } catch (RuntimeException | LinkageError bookkeeping) {
                LOGGER.warn("[ImportedGlyphs] {} cooldown bookkeeping failed: {}",
                        request.key(), bookkeeping.toString());
            }
            if (child != null) {
                try {
                    // Clears the detached slot's casting state before it is dropped.
                    child.resetCastingState();
                } catch (RuntimeException | LinkageError cleanup) {
                    LOGGER.debug("[ImportedGlyphs] detached slot cleanup failed", cleanup);
                }
            }
            // Always leaves the scope, whatever happened above.
            GlyphInvocationScope.exit(request.invocationId());
        }
    }
    /**
     * There are three cases. A cast that used a recast, with recasts still listed, decrements one.
     * When no recasts remain and applyCooldown is set, the cooldown is added, subject to the
     * creative rule. A fresh cast that has just created recasts matches neither case, so no
     * cooldown is added until those recasts run out.
     */
    static void commitRecastOrCooldown(AbstractSpell spell, ServerPlayer player, MagicData real,
                                       boolean hadRecast, boolean applyCooldown) {
        // A cast that used a recast consumes one; otherwise, once no recasts remain, the cooldown applies.
        boolean recastsLeft = real.getPlayerRecasts().hasRecastForSpell(spell.getSpellId());
        if (hadRecast && recastsLeft) {
            real.getPlayerRecasts().decrementRecastCount(spell.getSpellId());
        } else if (!recastsLeft && applyCooldown) {
            if (!player.isCreative() || ServerConfigs.CREATIVE_COOLDOWN.get()) {
                MagicHelper.MAGIC_MANAGER.addCooldown(player, spell, SOURCE);
            }
        }
    }

    /**
     * Copies a spin attack set on the detached child's synced data onto the player's real data, since the
     * child is discarded after the cast.
     */
    private static void propagateVisualState(MagicData child, MagicData real) {
        // Null and RIPTIDE are never copied, and a value equal to the player's current one is not
        // rewritten.
        SpinAttackType spin = child.getSyncedData().getSpinAttackType();
        if (spin != null && spin != SpinAttackType.RIPTIDE
                && spin != real.getSyncedData().getSpinAttackType()) {
            real.getSyncedData().setSpinAttackType(spin);
        }
    }

    /**
     * How a catalog entry's target is routed into the native cast, read from the entry's adapter path.
     */
    enum Family {
        /**
         * Any adapter path not matched below falls back to SELF.
         */
        SELF, PROJECTILE, ENTITY, POSITION, BLOCK, TELEPORT, SUMMON, CHANNEL;

        static Family of(CatalogEntry entry) {
            // Only the path of the adapter id is compared, so ids in different namespaces with the
            // path "projectile" both map to PROJECTILE.
            return switch (entry.adapter().getPath()) {
                case "projectile" -> PROJECTILE;
                case "entity" -> ENTITY;
                case "position" -> POSITION;
                case "block" -> BLOCK;
                case "teleport" -> TELEPORT;
                case "summon" -> SUMMON;
                case "channel" -> CHANNEL;
                default -> SELF;
            };
        }
    }

    /**
     * The arguments are caster, hit, block hit and capture flag. A SELF family never receives a
     * hit, even on a targeted request. PROJECTILE and SUMMON capture spawns but get no hit, since
     * place() aims their spawns itself.
     */
    static AdapterFrame frame(Family family, GlyphRequest request, ServerPlayer player) {
        // Projectiles and summons have their spawned entities captured for placement afterwards.
        boolean capture = family == Family.PROJECTILE || family == Family.SUMMON;
        // A self hit ignores the request's hit. Capture still follows the family.
        if (request.selfHit()) {
            // An entity-or-self entry hit on the caster gets a zero-length block miss at the eye.
            if (request.entry().target() == CatalogEntry.TargetKind.ENTITY_OR_SELF) {
                return new AdapterFrame(player,
                        BlockHitResult.miss(player.getEyePosition(), Direction.UP, player.blockPosition()), null, capture);
            }
            return new AdapterFrame(player, null, null, capture);
        }
        HitResult hit = request.hit();
        // A block hit, including a miss, passes through unchanged.
        BlockHitResult block = hit instanceof BlockHitResult b ? b : null;
        if (hit instanceof EntityHitResult entityHit) {
            // An entity hit also gets a block hit at the entity's position.
            Entity target = entityHit.getEntity();
            // For example, an entity standing at (3.2, 64, 7.8) gets a block hit at that exact
            // position, facing up, in block (3, 64, 7).
            block = new BlockHitResult(target.position(), Direction.UP, target.blockPosition(), false);
        }
        return switch (family) {
            case PROJECTILE, SUMMON -> new AdapterFrame(player, null, null, true);
            case SELF -> new AdapterFrame(player, null, null, false);
            // The switch expression covers every Family constant, so adding a constant forces a
            // case here.
            case ENTITY, POSITION, BLOCK, TELEPORT, CHANNEL -> new AdapterFrame(player, hit, block, false);
        };
    }

    /**
     * Moves what the native cast spawned onto the glyph's target: projectiles are re-aimed and re-sped,
     * owned summons are moved to a safe spot near the hit.
     */
    static void place(Family family, GlyphRequest request, List<Entity> spawned, ServerPlayer player) {
        // Does nothing when the cast spawned nothing or when no captured entity qualifies.
        if (spawned.isEmpty()) return;
        if (family == Family.PROJECTILE) {
            // Only projectiles owned by the caster are adjusted.
            double speedFactor = GlyphArithmetic.launchSpeedFactor(request.speedSteps());
            for (Entity entity : spawned) {
                if (entity instanceof Projectile projectile && projectile.getOwner() == player) {
                    Vec3 velocity = projectile.getDeltaMovement();
                    // The speed is at least 0.05 before the glyph's factor is applied. For
                    // example, a spawn speed of 1.5 with a factor of 2 gives 3.0, and a projectile
                    // spawned at rest gets 0.05 times the factor.
                    double speed = Math.max(0.05, velocity.length()) * speedFactor;
                    // A self hit keeps the spell's own launch direction and only rescales the speed.
                    if (request.selfHit()) {
                        // A near-zero velocity is left unchanged, since it has no direction to
                        // rescale.
                        projectile.setDeltaMovement(velocity.lengthSqr() < 1.0e-8
                                ? velocity : velocity.normalize().scale(speed));
                    } else {
                        directImpact(projectile, request.hit(), player, speed);
                    }
                }
            }
            return;
        }
        // Summons are moved only for a targeted hit. If no safe spot is found, a mob stays where
        // the native cast put it.
        if (family == Family.SUMMON && !request.selfHit()) {
            Vec3 anchor = anchor(request.hit());
            for (Entity entity : spawned) {
                if (entity instanceof Mob mob && isOwnedSummon(mob, player)) {
                    Vec3 safe = safeStandingSpot(mob, anchor);
                    if (safe != null) mob.moveTo(safe.x, safe.y, safe.z, mob.getYRot(), mob.getXRot());
                }
            }
        }
    }

    /**
     * Puts a freshly-spawned projectile just short of the hit, flying at it along the line from the
     * caster's eye.
     */
    static void directImpact(Projectile projectile, HitResult hit, ServerPlayer player, double speed) {
        // For an entity hit the projectile aims at the centre of the victim's box. For example, a
        // victim 0.6 wide and a projectile 0.25 wide give a stand-off of 0.3 + 0.125 + 0.6 = 1.025
        // blocks. Other hits aim at the hit location with a stand-off of 0.725 for the same
        // projectile.
        Vec3 target;
        double standOff;
        if (hit instanceof EntityHitResult entityHit) {
            Entity victim = entityHit.getEntity();
            target = victim.getBoundingBox().getCenter();
            standOff = victim.getBbWidth() * 0.5 + projectile.getBbWidth() * 0.5 + 0.6;
        } else {
            target = hit.getLocation();
            standOff = projectile.getBbWidth() * 0.5 + 0.6;
        }

        // Falls back to the view direction when the target sits at the eye.
        Vec3 from = player.getEyePosition();
        Vec3 direction = target.subtract(from);
        if (direction.lengthSqr() < 1.0e-6) direction = player.getViewVector(1f);
        direction = direction.normalize();

        Vec3 start = target.subtract(direction.scale(standOff));
        // Lowered by half the projectile's height, since an entity's position is the bottom of its
        // box; this puts the projectile's centre on the line.
        projectile.moveTo(start.x, start.y - projectile.getBbHeight() * 0.5, start.z,
                projectile.getYRot(), projectile.getXRot());
        projectile.setDeltaMovement(direction.scale(speed));
        // Flags the motion change so it is sent to clients.
        projectile.hasImpulse = true;
    }

    /**
     * For an entity hit the anchor is the entity's feet position. For a block hit it is the bottom
     * centre of the neighbouring cell on the hit face, so hitting the top of block (10, 64, 5)
     * gives (10.5, 65, 5.5). A miss uses the raw location.
     */
    static Vec3 anchor(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) return entityHit.getEntity().position();
        if (hit instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
            return Vec3.atBottomCenterOf(block.getBlockPos().relative(block.getDirection()));
        }
        return hit.getLocation();
    }

    /**
     * Whether a mob spawned by this cast is a magic summon that may be moved; any {@link IMagicSummon}
     * counts.
     */
    private static boolean isOwnedSummon(Mob mob, ServerPlayer player) {
        return mob instanceof IMagicSummon;
    }

    /** The nearest spot {@code entity} can stand without colliding, searched outwards from the anchor. */
    @Nullable
    static Vec3 safeStandingSpot(Entity entity, Vec3 anchor) {
        // The entity must be in a server level, or this cast throws.
        ServerLevel level = (ServerLevel) entity.level();
        BlockPos base = BlockPos.containing(anchor);
        // The 3x3 ring at each height before going higher.
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos feet = base.offset(dx, dy, dz);
                    // Cells that are unloaded or outside the world border are skipped, not loaded.
                    if (!level.isLoaded(feet) || !level.getWorldBorder().isWithinBounds(feet)) continue;
                    // Needs a sturdy top face to stand on.
                    if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) continue;
                    Vec3 pos = Vec3.atBottomCenterOf(feet);
                    // The box uses the entity's dimensions in its current pose, centred on the
                    // bottom centre of the candidate cell.
                    AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(pos);
                    if (level.noCollision(entity, box)) return pos;
                }
            }
        }
        // Null when none of the candidates fit.
        return null;
    }

    @Nullable
    static Vec3 teleportDestination(AbstractSpell spell, GlyphRequest request, ServerLevel level) {
        ServerPlayer player = request.caster();
        HitResult hit = request.hit();
        final Vec3 dest;
        if (hit instanceof EntityHitResult entityHit) {
            // Aim at a spot just in front of the target, on the caster's side.
            Entity target = entityHit.getEntity();
            // The offset is taken along the line from the caster and applied horizontally only.
            // For example, a target and caster each 0.6 wide give a spot 0.3 + 0.3 + 0.5 = 1.1
            // blocks before the target. A caster standing on the target gets no offset.
            Vec3 toTarget = target.position().subtract(player.position());
            Vec3 back = toTarget.lengthSqr() < 1.0e-6
                    ? Vec3.ZERO
                    : toTarget.normalize().scale(target.getBbWidth() * 0.5 + player.getBbWidth() * 0.5 + 0.5);
            Vec3 spot = target.position().subtract(back.x, 0.0, back.z);
            // The solver is given the block below the spot and the spot itself.
            dest = TeleportSpell.solveTeleportDestination(
                    level, player, BlockPos.containing(spot).below(), spot);
        } else if (hit instanceof BlockHitResult block) {
            dest = TeleportSpell.solveTeleportDestination(
                    level, player, block.getBlockPos(), block.getLocation());
        } else {
            return null;
        }
        BlockPos at = BlockPos.containing(dest);
        if (!level.isLoaded(at) || !level.getWorldBorder().isWithinBounds(at)) return null;
        // Must lie within the spell's own range.
        float range = nativeRange(spell, request.nativeLevel(), player);
        // Allows one block beyond the spell's range, so a range of 24 accepts destinations up to
        // 25 blocks away.
        if (dest.distanceTo(player.position()) > range + 1.0) return null;
        // And the caster must fit there.
        AABB box = player.getDimensions(player.getPose()).makeBoundingBox(dest);
        return level.noCollision(player, box) ? dest : null;
    }

    static float nativeRange(AbstractSpell spell, int level, LivingEntity caster) {
        try {
            // The lookup is cached per spell class. getDeclaredMethod sees only that class's own
            // declarations, not inherited ones. When the lookup throws, computeIfAbsent stores
            // nothing, so the lookup is tried again on the next call.
            Method method = DISTANCE.computeIfAbsent(spell.getClass(), type -> {
                try {
                    Method m = type.getDeclaredMethod("getDistance", int.class, LivingEntity.class);
                    m.setAccessible(true);
                    return m;
                } catch (ReflectiveOperationException missing) {
                    throw new IllegalStateException(missing);
                }
            });
            // The boxed return value is narrowed to a float. A non-numeric value throws
            // ClassCastException and takes the fallback path below.
            return ((Number) method.invoke(spell, level, caster)).floatValue();
        } catch (RuntimeException | ReflectiveOperationException unreadable) {
            // Throttled to one warning per minute.
            if (LogThrottle.allow(new UUID(0, 1), 60_000L)) {
                LOGGER.warn("[ImportedGlyphs] could not read {}'s teleport range; using {} blocks",
                        spell.getSpellId(), FALLBACK_TELEPORT_RANGE);
            }
            // Used for any failure above, including a missing method and an exception thrown by
            // the spell.
            return FALLBACK_TELEPORT_RANGE;
        }
    }

    // ---- channel --------------------------------------------------------

    @Override
    public GlyphChannel startChannel(GlyphRequest request, int extraPulses, PaymentGate gate, PulseGate pulses) {
        // Returns null in four cases: an unknown spell (no message), a vetoed pre-cast event, a
        // start-up exception, or a channel whose begin declines the gate. The scope is entered
        // only after the spell lookup succeeds.
        AbstractSpell spell = spell(request.key().ironSpellId());
        if (spell == null) return null;
        ServerPlayer player = request.caster();
        GlyphInvocationScope.enter(request.invocationId());
        try {
            SpellPreCastEvent pre = new SpellPreCastEvent(player, spell.getSpellId(), request.nativeLevel(), spell.getSchoolType(), SOURCE);
            if (NeoForge.EVENT_BUS.post(pre).isCanceled()) {
                // Unlike execute, a veto is shown to the player directly as a red action-bar
                // message, since no result object carries it back.
                player.displayClientMessage(Component.translatable("ars_n_spells.glyph.refused.vetoed",
                        spell.getDisplayName(player)).withStyle(ChatFormatting.RED), true);
                return null;
            }

            // The channel is given its own detached slot and a CHANNEL frame, built from the
            // request just as execute builds its frame.
            IronGlyphChannel channel = new IronGlyphChannel(
                    spell, request, childSlot(player),
                    frame(Family.CHANNEL, request, player), extraPulses, pulses);
            // Payment and the first pulse decision are left to begin, and a channel that does not
            // begin is dropped.
            return channel.begin(gate) ? channel : null;
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.warn("[ImportedGlyphs] channel {} could not start: {}", request.key(), failure.toString());
            LOGGER.debug("[ImportedGlyphs] channel failure", failure);
            return null;
        } finally {
            // The scope closes as soon as start-up returns, so only spawns made during start-up
            // fall inside it here.
            GlyphInvocationScope.exit(request.invocationId());
        }
    }
}
