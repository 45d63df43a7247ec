/*
 * Registers the /ans command tree when commands are registered and routes each branch to a handler
 * that checks the held items, reports failure or success to the source and returns Brigadier's
 * result. Export and set-school both check a school id through refusedSchool before changing
 * anything, and both describe the outcome through SpellSchoolNames with a fresh analysis of the
 * spell. Bind hands the whole job to IronsSpellbookBinder and only turns its result into a
 * message.
 */
package com.selradex.arsnspells.commands;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractCaster;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsSpellbookBinder;
import com.selradex.arsnspells.spell.ModDataComponents;
import com.selradex.arsnspells.spell.SpellSchoolChoice;
import com.selradex.arsnspells.spell.SpellSchoolNames;
import com.selradex.arsnspells.util.SpellAnalysis;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The /ans commands a player runs on what they hold: {@code export_to_irons_scroll [<school>]} puts the held
 * Ars spell book's spell on an Iron's scroll, {@code school set <school>|auto} sets the mechanical school of
 * the held carrier, {@code bind_scroll_to_irons_book} binds the carrier in the main hand into the Iron's spell
 * book in the off hand. Each returns 1 when it did its work and 0 when it refused, changing nothing.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class AnsCommands {
    /**
     * Offers the schools that SpellSchoolChoice reports as supported, parsed into ids, as tab
     * completions for both school arguments.
     */
    private static final SuggestionProvider<CommandSourceStack> SCHOOLS = (context, builder) ->
            SharedSuggestionProvider.suggestResource(
                    SpellSchoolChoice.supportedSchools().stream().map(ResourceLocation::parse), builder);

    private AnsCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Only export and bind require permission level 2; school set has no requires, so any
        // source can reach it. The automatic literal is its own branch and reaches setSchool with
        // null.
        event.getDispatcher().register(Commands.literal("ans")
                .then(Commands.literal("export_to_irons_scroll")
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> export(context.getSource(), null))
                    .then(Commands.argument("school", ResourceLocationArgument.id())
                        .suggests(SCHOOLS)
                        .executes(context -> export(context.getSource(),
                                ResourceLocationArgument.getId(context, "school").toString()))))
                .then(Commands.literal("school")
                    .then(Commands.literal("set")
                        .then(Commands.literal(SpellSchoolChoice.AUTOMATIC)
                            .executes(context -> setSchool(context.getSource(), null)))
                        .then(Commands.argument("school", ResourceLocationArgument.id())
                            .suggests(SCHOOLS)
                            .executes(context -> setSchool(context.getSource(),
                                    ResourceLocationArgument.getId(context, "school").toString())))))
                .then(Commands.literal("bind_scroll_to_irons_book")
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> bind(context.getSource()))));
    }

    private static int export(CommandSourceStack source, @Nullable String school) {
        ServerPlayer player = source.getPlayer();
        // A source that is not a player, such as the console, leaves book null and gets the same
        // failure as a player holding no book.
        AbstractCaster<?> book = player == null ? null : SpellCasterRegistry.from(player.getMainHandItem());
        if (book == null || book.getSpell().isEmpty()) {
            source.sendFailure(Component.literal("Hold an Ars spell book with a spell in your main hand"));
            return 0;
        }
        // The book is checked before the school, so when neither is valid the message is about the
        // book.
        if (refusedSchool(source, school)) return 0;
        Spell spell = book.getSpell();
        ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(spell, null, null, null, school);
        // An empty stack is the only sign that no scroll was made, and it is reported as Iron's
        // Spells being absent.
        if (scroll.isEmpty()) {
            source.sendFailure(Component.literal("No Iron's scroll can be made: Iron's Spells is not installed"));
            return 0;
        }
        // When the inventory is full, the scroll is dropped in the world by the player instead of
        // being lost.
        if (!player.getInventory().add(scroll)) player.drop(scroll, false);
        source.sendSuccess(() -> Component.literal("Exported to an Iron's scroll. ")
                .append(SpellSchoolNames.describe(school, SpellAnalysis.analyze(spell))), false);
        return 1;
    }

    private static int setSchool(CommandSourceStack source, @Nullable String school) {
        ServerPlayer player = source.getPlayer();
        // Without a player the carrier is EMPTY, which fails the component check below with the
        // same message as an empty hand.
        ItemStack carrier = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        if (!CrossModSpellComponents.has(carrier)) {
            source.sendFailure(Component.literal("Hold a spell carrier in your main hand"));
            return 0;
        }
        if (refusedSchool(source, school)) return 0;
        // Only entry 0 of the carrier's spells gets the school, and normalize is given null when
        // the automatic branch was taken.
        carrier.set(ModDataComponents.CROSS_SPELLS.get(), CrossModSpellComponents.withEntrySchool(
                CrossModSpellComponents.get(carrier), 0, SpellSchoolChoice.normalize(school)));
        // The entry is read back after the write so the reply describes the stored state; an entry
        // without an Ars tag is described as an empty Spell.
        CrossModSpell entry = CrossModSpellComponents.get(carrier).spells().get(0);
        Spell spell = entry.arsSpellTag().map(CrossCastingHandler::decodeArsSpell).orElseGet(Spell::new);
        source.sendSuccess(() -> SpellSchoolNames.describe(school, SpellAnalysis.analyze(spell)), false);
        return 1;
    }

    private static int bind(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // A source that is not a player returns 0 with no message.
        if (player == null) return 0;
        IronsSpellbookBinder.BindResult result = IronsSpellbookBinder.bind(player, player.getMainHandItem(),
                player.getOffhandItem(), IronsSpellbookBinder.Caller.COMMAND);
        if (!result.wasAdded()) {
            // Any result other than DUPLICATE or NOT_A_CARRIER that added nothing is reported as a
            // problem with the off-hand book.
            source.sendFailure(Component.literal(switch (result) {
                case DUPLICATE -> "The book already holds this spell in this school";
                case NOT_A_CARRIER -> "Hold a scroll carrying one Ars spell in your main hand";
                default -> "Hold an Iron's spell book with a free Ars slot in your off hand";
            }));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("The spell is bound into the book"), false);
        return 1;
    }

    /** Tells the source why a school cannot be chosen, if it cannot; Automatic always can. */
    private static boolean refusedSchool(CommandSourceStack source, @Nullable String school) {
        SpellSchoolChoice.Verdict verdict = SpellSchoolChoice.check(school);
        // The failure names the school as typed; DISABLED and NOT_INSTALLED get their own reasons,
        // and any other unusable verdict is treated as a malformed id.
        if (!verdict.usable()) {
            source.sendFailure(Component.literal(school + " cannot be chosen: ").append(switch (verdict) {
                case DISABLED -> "this server does not allow choosing a school";
                case NOT_INSTALLED -> "no such school is installed";
                default -> "not a school id";
            }));
        }
        // Returns true when the school is refused, so the callers stop with 0 before touching
        // anything.
        return !verdict.usable();
    }
}
