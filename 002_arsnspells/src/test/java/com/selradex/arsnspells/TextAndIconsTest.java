/*
 * Reads the mod's Java sources as plain text and collects every translation key they name
 * literally or build from a prefix, then checks that each one has an entry in the English language
 * file. Keys built at run time are listed per prefix in a map, and the test demands that the map's
 * prefixes are exactly the prefixes found in the code. A new prefix without a map entry therefore
 * fails. A second test resolves every catalogued icon, plus the result for no id, to a texture on
 * the classpath. All paths are relative, so the tests must run from the module directory.
 */
package com.selradex.arsnspells;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAccelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDecelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDurationDown;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentExtendTime;
import com.selradex.arsnspells.client.glyph.BrowserModel;
import com.selradex.arsnspells.client.icons.SpellIconRegistry;
import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.icons.IconCatalog;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;
import com.selradex.arsnspells.util.SpellSchoolId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The mod's text and art: each translation key its code uses has an English entry, each spell icon a texture. */
class TextAndIconsTest {
    private static final Path CODE = Path.of("src/main/java/com/selradex/arsnspells");
    /**
     * Matches a quoted key containing ars_n_spells., optionally after one lower-case segment. Both
     * message.ars_n_spells.cast.target.none and ars_n_spells.glyph.restriction. match; a match
     * that ends in a dot is treated as a prefix.
     */
    private static final Pattern KEY = Pattern.compile("\"((?:[a-z]+\\.)?ars_n_spells\\.[a-z0-9_.]*)\"");
    /**
     * A quoted lower-case word with dots or underscores, used to pick literal words out of the
     * first argument of tr and amount calls.
     */
    private static final Pattern WORD = Pattern.compile("\"([a-z][a-z_.]*)\"");

    private static String source(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            StringBuilder all = new StringBuilder();
            // All .java files under dir are joined into one string. The try-with-resources closes
            // the directory walk.
            for (Path file : files.filter(file -> file.toString().endsWith(".java")).toList()) {
                all.append(Files.readString(file));
            }
            return all.toString();
        }
    }

    /** The library's keys: the words of each {@code tr(…)} and {@code amount(…)} first argument, a view's, a mode's. */
    private static Stream<String> browserKeys() throws Exception {
        String source = source(CODE.resolve("client/glyph"));
        Set<String> keys = new TreeSet<>(Set.of("favorite_not_saved"));
        // Adds one key for each view (its name in lower case) and one mode.<id> key for each
        // display mode, beside the seeded favorite_not_saved.
        Arrays.stream(BrowserModel.View.values()).forEach(view -> keys.add(view.name().toLowerCase(Locale.ROOT)));
        Arrays.stream(DisplayMode.values()).forEach(mode -> keys.add("mode." + mode.id()));
        // The word boundary keeps names such as str( or getAmount( from matching.
        Matcher call = Pattern.compile("\\b(tr|amount)\\(").matcher(source);
        while (call.find()) {
            int end = call.end();
            // Scans forward from just after the open parenthesis to the end of the first argument.
            // depth counts nested parentheses, and the loop stops at a comma at depth 0, or just
            // past the closing parenthesis that drops depth to -1. For tr("a", x) the slice is
            // "a". For tr(pick("a", "b"), x) the inner comma is skipped, so both words are taken.
            for (int depth = 0; depth >= 0 && (depth > 0 || source.charAt(end) != ','); end++) {
                depth += source.charAt(end) == '(' ? 1 : source.charAt(end) == ')' ? -1 : 0;
            }
            Matcher word = WORD.matcher(source.substring(call.end(), end));
            while (word.find()) {
                // Words ending in a dot are prefixes, not keys, so they are skipped.
                if (word.group(1).endsWith(".")) continue;
                keys.add(word.group(1));
                // amount keys also need a singular form: a first argument "glyphs" requires both
                // glyphs and glyphs_one.
                if (call.group(1).equals("amount")) keys.add(word.group(1) + "_one");
            }
        }
        return keys.stream().map(key -> "ars_n_spells.browser." + key);
    }

    /**
     * with("p.", "a", "b") gives p.a and p.b.
     */
    private static Stream<String> with(String prefix, String... suffixes) {
        return Arrays.stream(suffixes).map(suffix -> prefix + suffix);
    }

    @Test
    void everyKeyTheCodeNamesOrBuildsFromAPrefixHasItsEnglishEntry() throws Exception {
        // Reads the language file from the source resources.
        JsonObject english = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/ars_n_spells/lang/en_us.json"))).getAsJsonObject();
        Set<String> named = new TreeSet<>();
        Set<String> prefixes = new TreeSet<>();
        Matcher key = KEY.matcher(source(CODE));
        // A match ending in a dot is a prefix that the code appends to at run time; any other
        // match must exist exactly as written.
        while (key.find()) {
            (key.group(1).endsWith(".") ? prefixes : named).add(key.group(1));
        }
        String restriction = "ars_n_spells.glyph.restriction.";
        // Maps each prefix to the full keys built from it. The restriction_short entry reuses the
        // named restriction keys, so it depends on the scan above having filled named first. Each
        // stream is consumed once, in the merge below.
        Map<String, Stream<String>> built = Map.ofEntries(
                Map.entry("ars_n_spells.browser.", browserKeys()),
                Map.entry("ars_n_spells.glyph.augment.", Stream.of(AugmentAmplify.INSTANCE, AugmentDampen.INSTANCE,
                                AugmentExtendTime.INSTANCE, AugmentDurationDown.INSTANCE, AugmentAccelerate.INSTANCE,
                                AugmentDecelerate.INSTANCE)
                        .map(augment -> "ars_n_spells.glyph.augment." + augment.getRegistryName().getPath())),
                Map.entry("ars_n_spells.glyph.dormant.", Arrays.stream(Dormancy.values()).map(Dormancy::translationKey)),
                Map.entry(restriction, with(restriction, "channel", "charged")),
                Map.entry("ars_n_spells.glyph.restriction_short.", Stream.concat(
                        named.stream().filter(name -> name.startsWith(restriction)), with(restriction, "channel", "charged"))
                        .map(name -> name.replace(".restriction.", ".restriction_short."))),
                Map.entry("ars_n_spells.glyph.validation.", with("ars_n_spells.glyph.validation.",
                        "dormant", "self_only", "living_target", "block_target", "must_be_last", "too_many")),
                Map.entry("ars_n_spells.glyph_press.reason.",
                        Arrays.stream(GlyphPressPlan.Reason.values()).map(GlyphPressPlan.Reason::translationKey)),
                Map.entry("ars_n_spells.glyph_press.slot.",
                        with("ars_n_spells.glyph_press.slot.", "scroll", "plate", "catalyst", "output")),
                Map.entry("ars_n_spells.resource.", Arrays.stream(ResourceUnit.values())
                        .map(unit -> "ars_n_spells.resource." + unit.name().toLowerCase(Locale.ROOT))),
                Map.entry("ars_n_spells.settings.", AnsSettings.SETTINGS.stream()
                        .flatMap(setting -> with("ars_n_spells.settings." + setting.key(), "", ".desc"))),
                Map.entry("ars_n_spells.settings.mode.", Arrays.stream(ManaUnificationMode.values())
                        .map(mode -> "ars_n_spells.settings.mode." + mode.getConfigName())),
                Map.entry("icon.ars_n_spells.", IconCatalog.IDS.stream().map(IconCatalog::label)),
                Map.entry("icon.ars_n_spells.school.", Arrays.stream(SpellSchoolId.values())
                        .filter(school -> !school.isGeneric()).map(school -> "icon.ars_n_spells.school." + school.id())),
                Map.entry("message.ars_n_spells.crosscast.invalid.", with("message.ars_n_spells.crosscast.invalid.",
                        "index", "iron_unresolved", "ars_unreadable", "type")));
        // Fails when the code gains a prefix that this map lacks, or when the map keeps a prefix
        // the code no longer uses.
        assertEquals(prefixes, built.keySet(), "the prefixes that the code builds keys from");

        // Iron's names a spell by "spell.<namespace>.<path>": the proxies of Ars entries bound into its books.
        Stream<String> proxies = IntStream.rangeClosed(1, ArsCrossProxyRegistry.POOL_SIZE)
                .mapToObj(ArsCrossProxyRegistry::spellId).map(id -> "spell." + id.getNamespace() + "." + id.getPath());
        // Merges the named keys, the proxy keys and every built key into a TreeSet, so any failure
        // lists the missing keys in sorted order.
        Set<String> keys = Stream.concat(Stream.concat(named.stream(), proxies),
                built.values().stream().flatMap(stream -> stream)).collect(Collectors.toCollection(TreeSet::new));
        // Comparing against an empty list makes the failure message show exactly the keys that are
        // missing.
        assertEquals(List.of(), keys.stream().filter(name -> !english.has(name)).toList());
    }

    @Test
    void everySpellIconTheRegistryResolvesHasItsTexture() {
        // null is added to the icon ids, so whatever the registry resolves for no id is checked as
        // well.
        List<String> missing = Stream.concat(IconCatalog.IDS.stream(), Stream.of((String) null))
                .map(icon -> SpellIconRegistry.INSTANCE.resolve(icon, null))
                .filter(texture -> getClass().getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()) == null)
                .map(ResourceLocation::toString).toList();
        assertEquals(List.of(), missing);
    }
}
