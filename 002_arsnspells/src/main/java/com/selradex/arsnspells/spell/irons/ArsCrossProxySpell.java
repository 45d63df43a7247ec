package com.selradex.arsnspells.spell.irons;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.spell.ArsCastDispatcher;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.SpellSchoolChoice;
import com.selradex.arsnspells.spell.target.CastTargetResolver;
import com.selradex.arsnspells.spell.target.ValidatedCastTarget;

import io.redspace.ironsspellbooks.api.magic.MagicData;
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
import net.minecraft.world.level.Level;

/**
 * The Iron's spell on a book's wheel that stands for an Ars spell bound into the book: casting it casts the Ars
 * spell of the book's entry under its pool id, with the entry's school, at what the server's own trace finds. A
 * cast with nothing to cast, or a Touch with nothing to touch, does not start: it costs nothing and starts no
 * cooldown.
 */
public class ArsCrossProxySpell extends AbstractSpell {
    private final int poolId;

    public ArsCrossProxySpell(int poolId) {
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
        return AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS.get();
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return entity instanceof ServerPlayer player && cast(player, false);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (entity instanceof ServerPlayer player) cast(player, true);
    }

    /** Whether the player's book holds a castable entry for this proxy with a target; casts it when {@code fire}. */
    private boolean cast(ServerPlayer player, boolean fire) {
        ProxyCarrierResolver.Carrier carrier = ProxyCarrierResolver.unambiguous(player, poolId);
        if (carrier == null || carrier.entry().arsSpellTag().isEmpty()
                || !IronsBookBindingUtil.isCastableArsPayload(carrier.entry().arsSpellTag().get())) {
            return false;
        }
        Spell spell = CrossCastingHandler.decodeArsSpell(carrier.entry().arsSpellTag().get());
        SpellContext context = SpellContext.fromEntity(spell, player, carrier.stack());
        SpellResolver resolver = new SpellResolver(context);
        ValidatedCastTarget target = CastTargetResolver.resolve(player, spell, null);
        if (target.isRefused() || target.kind() == ValidatedCastTarget.Kind.AIR && ArsCastDispatcher.requiresTarget(resolver.castType)) {
            player.displayClientMessage(Component.translatable(target.isRefused() ? target.refusalKey()
                    : "message.ars_n_spells.cast.target.none"), true);
            return false;
        }
        if (fire) {
            SpellSchoolChoice.stamp(context, SpellSchoolChoice.effective(carrier.entry().school().orElse(null)));
            ArsCastDispatcher.dispatch(player, carrier.stack(), InteractionHand.MAIN_HAND, resolver, target, UUID.randomUUID());
        }
        return true;
    }
}
