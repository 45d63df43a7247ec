/*
 * Lets an Iron's spell slot cast an Ars spell held in a book. The checks and the real cast both go
 * through the private cast method: fire false only tests that an entry and a target exist, and
 * fire true runs the Ars cast. attemptInitiateCast records the book and the caller's cooldown flag
 * in a thread-local while Iron's own cast runs, so checks and onCast reached from it on this
 * thread use that book. A call outside that span finds no record and falls back to the one
 * unambiguous book in the player's hands or spellbook slot. The cooldown is added only in onCast,
 * after the Ars cast reports that it went off.
 */
package com.selradex.arsnspells.spell.irons;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.spell.ArsCastDispatcher;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.target.CastTargetResolver;
import com.selradex.arsnspells.spell.target.ValidatedCastTarget;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Iron's spell on a book's wheel that stands for an Ars spell bound into the book: casting it casts the Ars
 * spell of the book's entry under its pool id, with the entry's school, at what the server's own trace finds, and
 * pays for it as a carrier's cast does. A cast with nothing to cast, or a Touch with nothing to touch, does not
 * start: it costs nothing and starts no cooldown; a cast that is refused when it goes off starts no cooldown either.
 */
public class ArsCrossProxySpell extends AbstractSpell {
    /** The book a player's cast comes from and whether it starts the cooldown, while the cast runs on this thread. */
    private static final ThreadLocal<Cast> CASTING = new ThreadLocal<>();
    /**
     * The pool id this proxy answers for; it selects which entry in a book is cast.
     */
    private final int poolId;

    private record Cast(ItemStack book, boolean triggerCooldown) {}

    public ArsCrossProxySpell(int poolId) {
        // The spell id is built the same way the registry builds it, so
        // ArsCrossProxyRegistry.poolIdOf maps it back to this pool id.
        super(ArsCrossProxyRegistry.spellId(poolId), SchoolRegistry.EVOCATION, CastType.INSTANT, 1, 1,
                SpellRarity.COMMON, 0, 0, 0, 0, false);
        this.poolId = poolId;
    }

    public int getPoolId() {
        return poolId;
    }

    /** The cooldown the server sets for inscribed Ars spells. */
    @Override
    public int getSpellCooldown() {
        // Every proxy shares one configured cooldown, and the config value is read on each call
        // rather than stored.
        return AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS.get();
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Only a server player can pass. The dry run checks the entry and the target without
        // casting, and tells the player why when the target fails.
        return entity instanceof ServerPlayer player && cast(player, false);
    }

    /** A player's cast from {@code stack}: the entry is that book's, and the cooldown waits for the cast to go off. */
    @Override
    public boolean attemptInitiateCast(ItemStack stack, int spellLevel, Level level, Player player, CastSource castSource,
                                       boolean triggerCooldown, String castingEquipmentSlot) {
        // Set before super so that the checks and onCast it reaches on this thread see this stack
        // and the caller's cooldown flag.
        CASTING.set(new Cast(stack, triggerCooldown));
        try {
            // false is passed for the cooldown so that Iron's does not start it up front; onCast
            // adds it only when the Ars cast goes off.
            return super.attemptInitiateCast(stack, spellLevel, level, player, castSource, false, castingEquipmentSlot);
        } finally {
            // Cleared even when super throws, so a later cast on this thread never reads a stale
            // book.
            CASTING.remove();
        }
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        Cast cast = CASTING.get();
        // With no record, as in a cast not begun through attemptInitiateCast, a successful cast
        // always adds the cooldown. With a record, the caller's flag decides.
        if (entity instanceof ServerPlayer player && cast(player, true) && (cast == null || cast.triggerCooldown())) {
            MagicHelper.MAGIC_MANAGER.addCooldown(player, this, castSource);
        }
    }

    /**
     * Whether the book the cast comes from (else the player's one book with this pool id) holds a castable entry
     * for this proxy with a target; when {@code fire}, whether the entry's cast went off.
     */
    private boolean cast(ServerPlayer player, boolean fire) {
        Cast cast = CASTING.get();
        // A recorded book is used as it is. Otherwise a book is picked only when the player's
        // hands and spellbook slot agree on one entry for this pool id.
        ProxyCarrierResolver.Carrier carrier = cast != null ? ProxyCarrierResolver.from(cast.book(), poolId)
                : ProxyCarrierResolver.unambiguous(player, poolId);
        // A missing carrier, a missing Ars tag, or a tag that cannot be cast ends the attempt
        // quietly, with no message to the player.
        if (carrier == null || carrier.entry().arsSpellTag().isEmpty()
                || !IronsBookBindingUtil.isCastableArsPayload(carrier.entry().arsSpellTag().get())) {
            return false;
        }
        Spell spell = CrossCastingHandler.decodeArsSpell(carrier.entry().arsSpellTag().get());
        // The context is built on the carrier stack, which may differ from the item the player
        // holds.
        SpellContext context = SpellContext.fromEntity(spell, player, carrier.stack());
        SpellResolver resolver = new SpellResolver(context);
        ValidatedCastTarget target = CastTargetResolver.resolve(player, spell, null);
        // A refused target always stops the cast. An empty hit (AIR) stops it only when the cast
        // type needs a target, such as a Touch with nothing to touch. Both cases show an
        // action-bar message and return false, so no cooldown follows.
        if (target.isRefused() || target.kind() == ValidatedCastTarget.Kind.AIR && ArsCastDispatcher.requiresTarget(resolver.castType)) {
            player.displayClientMessage(Component.translatable(target.isRefused() ? target.refusalKey()
                    : "message.ars_n_spells.cast.target.none"), true);
            return false;
        }
        // In the dry run the checks above alone decide. In the real cast the result is whether
        // castArs reports the cast went off, and every cast gets a fresh random attempt id.
        return !fire || CrossCastingHandler.castArs(player, carrier.stack(), InteractionHand.MAIN_HAND, carrier.entry(),
                null, UUID.randomUUID());
    }
}
