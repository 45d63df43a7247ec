/*
 * Runs a carrier's cross-mod spell on the server and stops the carrier's own item use from firing
 * on the same click. A request enters serverHandleCast, which admits the request id, checks the
 * fingerprint, hand and player, validates the chosen entry with CrossCastValidator, and passes it
 * to castArs or castIrons. Both cast paths reserve the price through pay before casting, then
 * commit the reservation when the spell went off and release it otherwise; creative players skip
 * paying. encodeArsSpell and decodeArsSpell store an Ars spell as an ordered list of part ids, the
 * form kept on entries.
 */
package com.selradex.arsnspells.spell;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.selradex.arsnspells.casting.ArsCastPayments;
import com.selradex.arsnspells.casting.PaymentMessages;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.RequestAdmission;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.runtime.GlyphPayments;
import com.selradex.arsnspells.network.CarrierFingerprint;
import com.selradex.arsnspells.network.CrossCastRequestPayload;
import com.selradex.arsnspells.network.NetworkRequestGuard;
import com.selradex.arsnspells.spell.irons.IronsSpellLookup;
import com.selradex.arsnspells.spell.target.CastTargetHint;
import com.selradex.arsnspells.spell.target.CastTargetResolver;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Casting the spells that carriers hold: an Iron's scroll or any other item with cross-mod spells. A click
 * casts through exactly one request ({@link CrossCastRequestPayload}); the click's own interaction events
 * only keep the carrier's item use from running beside it.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class CrossCastingHandler {
    /** How long a cast's payment may stay held before it is given back. */
    private static final long PAYMENT_TTL_TICKS = 200L;

    private CrossCastingHandler() {}

    /** The Ars spell as a tag: its parts' ids in recipe order. */
    public static CompoundTag encodeArsSpell(Spell spell) {
        // Only the parts' registry names are kept, in unsafeList order, so decoding rebuilds the
        // same recipe as long as every part is still registered.
        ListTag recipe = new ListTag();
        for (AbstractSpellPart part : spell.unsafeList()) {
            recipe.add(StringTag.valueOf(part.getRegistryName().toString()));
        }
        CompoundTag tag = new CompoundTag();
        tag.put("recipe", recipe);
        return tag;
    }

    /** The Ars spell a tag holds; an empty spell when any of its parts is not registered. */
    public static Spell decodeArsSpell(CompoundTag tag) {
        List<AbstractSpellPart> parts = new ArrayList<>();
        // getList with TAG_STRING gives an empty list when the key is missing or holds another
        // type, so such a tag decodes to an empty spell.
        for (Tag id : tag.getList("recipe", Tag.TAG_STRING)) {
            ResourceLocation partId = ResourceLocation.tryParse(id.getAsString());
            AbstractSpellPart part = partId == null ? null : GlyphRegistry.getSpellPart(partId);
            // One unknown or unparsable id empties the whole spell instead of dropping that one
            // part. Callers can therefore treat isEmpty as unreadable, as CrossCastValidator and
            // IronsBookBindingUtil do.
            if (part == null) return new Spell();
            parts.add(part);
        }
        return new Spell(parts.toArray(AbstractSpellPart[]::new));
    }

    /** Adds the Ars spell, Automatic, to the item's cross-mod spells: the item becomes a carrier. */
    public static void addCrossModSpell(ItemStack carrier, Spell spell) {
        // The component's list is copied because CrossModSpellList holds an unmodifiable list. The
        // new entry goes last, with no name, background, icon or school.
        List<CrossModSpell> spells = new ArrayList<>(CrossModSpellComponents.get(carrier).spells());
        spells.add(ArsSpellExportUtil.entry(spell, null, null, null, null));
        // Setting a new list replaces the component as a whole; the stored list itself is never
        // edited.
        carrier.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(spells));
    }

    /** Casts the carrier's first spell as the server sees the player aim. */
    public static boolean serverHandleCast(ServerPlayer player, ItemStack carrier, InteractionHand hand,
                                           CrossCastRequestPayload.Action action, UUID requestId) {
        // Uses index 0, no fingerprint and an absent hint, so the first entry is cast without
        // checking which carrier the request was made against.
        return serverHandleCast(player, carrier, hand, action, requestId, 0, null, CastTargetHint.ABSENT);
    }

    /**
     * One cast request: admitted once per request id and within the burst, for the carrier the request was
     * made against ({@code fingerprint}, when given) held in the main hand of a living player, whose chosen
     * entry validates. True when the spell was cast.
     */
    public static boolean serverHandleCast(ServerPlayer player, ItemStack carrier, InteractionHand hand,
                                           CrossCastRequestPayload.Action action, UUID requestId, int index,
                                           @Nullable String fingerprint, CastTargetHint hint) {
        // Admission comes first, so a repeated request id, or one beyond the burst, is dropped
        // before any other check or message.
        if (NetworkRequestGuard.admit(player, requestId) != RequestAdmission.Result.ACCEPTED) return false;
        // A fingerprint that no longer matches the carrier means the item changed after the
        // request was made, so the cast is dropped without a message.
        if (fingerprint != null && !fingerprint.equals(CarrierFingerprint.of(carrier, player.level().registryAccess()))) {
            return false;
        }
        // The != comparison checks identity, so only this very stack in the main hand passes; an
        // equal copy or a moved carrier is refused.
        if (action != CrossCastRequestPayload.Action.CAST || hand != InteractionHand.MAIN_HAND
                || player.getItemInHand(hand) != carrier || !player.isAlive()) {
            return false;
        }
        List<CrossModSpell> spells = CrossModSpellComponents.get(carrier).spells();
        // An out-of-range index gives a null entry, which the validator refuses with the index
        // reason.
        CrossModSpell entry = index >= 0 && index < spells.size() ? spells.get(index) : null;
        CrossCastValidator.ValidationResult valid = CrossCastValidator.validate(entry, index, spells.size());
        if (!valid.ok()) {
            // The refusal is shown on the action bar (the overlay flag is true), and nothing is
            // reserved or paid.
            player.displayClientMessage(Component.translatable(valid.reasonKey()), true);
            return false;
        }
        // Anything that passed validation and is not an Iron's entry is an Ars entry, because the
        // validator refuses every other type.
        return CrossSpellType.IRONS_SPELLBOOKS.name().equals(entry.type())
                ? castIrons(player, carrier, entry)
                : castArs(player, carrier, hand, entry, hint, requestId);
    }

    /** Casts the carrier's Ars entry at the target the hint claims, paid as the carrier is billed; true when it went off. */
    public static boolean castArs(ServerPlayer player, ItemStack carrier, InteractionHand hand, CrossModSpell entry,
                                  @Nullable CastTargetHint hint, UUID requestId) {
        // Entries that passed CrossCastValidator always have this tag, and it decodes to a
        // non-empty spell.
        Spell spell = decodeArsSpell(entry.arsSpellTag().orElseThrow());
        SpellContext context = SpellContext.fromEntity(spell, player, carrier);
        // A stored school is honoured only while the server allows it; otherwise the cast is Automatic.
        SpellSchoolChoice.stamp(context, SpellSchoolChoice.effective(entry.school().orElse(null)));
        SpellResolver resolver = new SpellResolver(context);
        GlyphPayments.Reservation payment = null;
        // Creative players leave payment null and cast for free. For anyone else, a null
        // reservation means pay has already told the player what was short, so the cast stops
        // before dispatch.
        if (!player.isCreative() && (payment = pay(player, carrier, ResourceUnit.ARS_MANA, spell.getCost())) == null) {
            return false;
        }
        // The carrier pays above, so the resolver takes nothing more.
        resolver.payCost = false;
        // The PREPAID flag on the context tag marks this cast as already paid, for
        // ArsCastPayments.
        context.tag.putBoolean(ArsCastPayments.PREPAID, true);
        ArsCastDispatcher.Result result = ArsCastDispatcher.dispatch(player, carrier, hand, resolver,
                CastTargetResolver.resolve(player, spell, hint), requestId);
        // A refused result carries a translation key in detail, which is shown on the action bar.
        if (result.refused()) player.displayClientMessage(Component.translatable(result.detail()), true);
        // The held price is kept only when the dispatcher accepted the cast; otherwise it is given
        // back, so a failed dispatch costs nothing.
        if (result.accepted()) {
            GlyphPayments.commit(payment);
        } else {
            GlyphPayments.release(payment);
        }
        return result.accepted();
    }

    private static boolean castIrons(ServerPlayer player, ItemStack carrier, CrossModSpell entry) {
        // castIrons is only reached after validation succeeded on this same lookup, so spell is
        // never null here.
        AbstractSpell spell = IronsSpellLookup.lookupExact(entry.spellId());
        MagicData magic = MagicData.getPlayerMagicData(player);
        // The pre-cast conditions and the SpellPreCastEvent run before any payment, so a refused
        // or cancelled cast reserves nothing. The cast is reported as a scroll cast at the entry's
        // stored level.
        if (!spell.checkPreCastConditions(player.level(), entry.level(), player, magic)
                || NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player, spell.getSpellId(), entry.level(),
                        spell.getSchoolType(), CastSource.SCROLL)).isCanceled()) {
            return false;
        }
        GlyphPayments.Reservation payment = null;
        // getManaCost at the entry's level is what gets billed here, and the same value is
        // reported in SpellOnCastEvent below.
        if (!player.isCreative()
                && (payment = pay(player, carrier, ResourceUnit.IRONS_MANA, spell.getManaCost(entry.level()))) == null) {
            return false;
        }
        // onCast runs first, then the on-cast event is posted with the same level, cost and
        // school, and only then is the held price committed.
        spell.onCast(player.level(), entry.level(), player, CastSource.SCROLL, magic);
        NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player, spell.getSpellId(), entry.level(),
                spell.getManaCost(entry.level()), spell.getSchoolType(), CastSource.SCROLL));
        GlyphPayments.commit(payment);
        return true;
    }

    /**
     * Holds the price of a survival player's carrier cast (a scroll is billed as a scroll, scroll_cost_mode decides
     * whether it is free; any other carrier as a book), or tells the player what is short and returns null.
     */
    @Nullable
    private static GlyphPayments.Reservation pay(ServerPlayer player, ItemStack carrier, ResourceUnit unit, int cost) {
        // A scroll carrier takes the consumable-scroll policy and any other carrier takes the
        // reusable-book policy; QuoteService prices the cast with it.
        CarrierPolicy policy = ArsSpellExportUtil.isScrollCarrier(carrier)
                ? CarrierPolicy.CONSUMABLE_SCROLL_SEMANTICS : CarrierPolicy.REUSABLE_BOOK_SEMANTICS;
        // A one-slot array lets reserve report why it failed alongside its null result.
        GlyphPayments.Shortage[] shortage = new GlyphPayments.Shortage[1];
        // The quote is reserved under a per-player key and held for PAYMENT_TTL_TICKS, 200 ticks,
        // which is ten seconds at the normal 20 ticks per second.
        GlyphPayments.Reservation payment = GlyphPayments.reserve(player,
                QuoteService.quote(player, unit, cost, QuoteService.currentRules(), policy),
                "carrier:" + player.getUUID(), PAYMENT_TTL_TICKS, shortage);
        if (payment == null) {
            // A missing or non-finite shortage falls back to the generic payment-failed message.
            // Otherwise the message names the resource, the carrier, the amount required and the
            // amount available, floored at zero so a negative balance shows as 0.
            player.displayClientMessage(shortage[0] == null || !Double.isFinite(shortage[0].required())
                    ? Component.translatable("message.ars_n_spells.cast.payment_failed")
                    : Component.translatable("message.ars_n_spells.cast.insufficient",
                            Component.translatable("ars_n_spells.resource." + shortage[0].unit().name().toLowerCase(Locale.ROOT)),
                            carrier.getHoverName(), PaymentMessages.amount(shortage[0].required()),
                            PaymentMessages.amount(Math.max(0.0, shortage[0].available()))), true);
        }
        return payment;
    }

    /** A carrier's own use-on gives way to its cast; the block's own use is left alone. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Acts only on the server and only for items with a non-empty cross-spell list. Denying
        // just the item's use keeps the clicked block's own use.
        if (!event.getLevel().isClientSide() && CrossModSpellComponents.has(event.getItemStack())) {
            event.setUseItem(TriState.FALSE);
        }
    }

    /** A carrier's own use gives way to its cast. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().isClientSide() && CrossModSpellComponents.has(event.getItemStack())) {
            // Cancelling the whole item use is what stops the carrier's own right-click behaviour;
            // the cast itself arrives separately as a request.
            event.setCanceled(true);
        }
    }
}
