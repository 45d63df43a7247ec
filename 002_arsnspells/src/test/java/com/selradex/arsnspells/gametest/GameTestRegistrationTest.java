/*
 * Starts the example client as single player and checks that the mod's property-switched test
 * hooks and QA probes stay silent and change nothing during a normal start. It then checks that
 * every @GameTest method in the gametest package is registered with the platform structure and
 * with its annotation's batch and timeout. Standard error is captured only while the client starts
 * and ticks, and is restored before any assertion, so failure messages reach the real stream.
 * Holder classes are found by listing the class files that sit beside OptionalModGate, so a holder
 * placed in another package would not be counted.
 */
package com.selradex.arsnspells.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.example.ExampleClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.neoforge.gametest.GameTestHolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameTestRegistrationTest {

    @Test
    void theExampleRegistersEveryGameTestOfTheModOnItsPlatform(@TempDir Path dir) throws Exception {
        // What the mod logs while the example starts as single player: its property-switched test hooks and the
        // client's QA probes stay quiet.
        PrintStream err = System.err;
        // Collects everything written to standard error during start-up; autoflush keeps nothing
        // stuck in the print stream's buffer.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        ExampleClient client;
        List<AbstractSpellPart> known;
        List<String> runFiles;
        try {
            client = ExampleClient.start(0, dir, true);
            // Copied before the ticks, so the comparison after them catches any reseeding of the
            // player's glyphs.
            known = List.copyOf(CapabilityRegistry.getPlayerDataCap(client.example.player).getKnownGlyphs());
            // The run directory's files before the ticks, to compare against afterwards.
            runFiles = runFiles(dir);
            // Past the tick at which the browser fixture would reseed a joined player's glyphs.
            for (int tick = 0; tick < 40; tick++) {
                client.step();
            }
        } finally {
            // Restored in finally, so a failing start does not leave standard error redirected for
            // other tests.
            System.setErr(err);
        }
        String started = log.toString(StandardCharsets.UTF_8);
        // The mod's own load message shows the capture worked; without it, the absence checks
        // below would pass on an empty log.
        assertTrue(started.contains("Ars 'n' Spells loaded"), started);
        for (String probe : List.of("[GameTest]", "ANS_GLYPH_QA", "GlyphQaClient", "GlyphBrowserSmoke",
                "GlyphBrowserInteractionProbe", "GlyphBrowserLanProbe")) {
            assertFalse(started.contains(probe), started);
        }
        // Nor do they change the player, the world, the client's screen or the run directory.
        assertEquals(known, List.copyOf(CapabilityRegistry.getPlayerDataCap(client.example.player).getKnownGlyphs()));
        // Nothing may have been placed at the QA press position.
        assertTrue(client.example.overworld.getBlockState(GlyphQaServer.PRESS).isAir());
        assertNull(client.minecraft.screen);
        assertTrue(client.minecraft.isRunning());
        // The same sorted list of relative paths: no file created or removed under the run
        // directory.
        assertEquals(runFiles, runFiles(dir));
        client.stop();
        // toMap throws on a duplicate key, so two tests registered under one name already fail
        // here.
        Map<String, TestFunction> registered = GameTestRegistry.getAllTestFunctions().stream()
                .collect(Collectors.toMap(TestFunction::testName, Function.identity()));

        // Every @GameTest method of every built holder class, as its annotation says.
        Path gametests = Path.of(OptionalModGate.class.getResource("OptionalModGate.class").toURI()).getParent();
        int tests = 0;
        try (Stream<Path> files = Files.list(gametests)) {
            // Nested classes appear as Outer$Inner files too; Class.forName loads them by that
            // name, and they are skipped unless annotated as holders.
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                Class<?> type = Class.forName(OptionalModGate.class.getPackageName() + "."
                        + file.getFileName().toString().replace(".class", ""));
                if (!type.isAnnotationPresent(GameTestHolder.class)) continue;
                for (Method method : type.getDeclaredMethods()) {
                    // A generator's cases are registered by their own names.
                    if (method.isAnnotationPresent(GameTestGenerator.class)) {
                        // invoke with a null receiver requires generator methods to be static, and
                        // each returned element must be a TestFunction.
                        for (Object made : (Collection<?>) method.invoke(null)) {
                            assertTrue(registered.containsKey(((TestFunction) made).testName()), made.toString());
                        }
                    }
                    GameTest test = method.getAnnotation(GameTest.class);
                    // Generator methods carry no @GameTest, so they stop here after their own
                    // check.
                    if (test == null) continue;
                    tests++;
                    // The expected registered name is the class's simple name and the method name,
                    // both lower-cased, joined by a dot.
                    TestFunction function = registered.get(type.getSimpleName().toLowerCase(Locale.ROOT) + "."
                            + method.getName().toLowerCase(Locale.ROOT));
                    assertNotNull(function, type.getSimpleName() + "#" + method.getName() + " is registered");
                    assertEquals("ars_n_spells:platform", function.structureName());
                    assertEquals(test.batch(), function.batchName());
                    // Batch and timeout must match what the annotation declares.
                    assertEquals(test.timeoutTicks(), function.maxTicks());
                }
            }
        }
        // The first commit's 186 in 002, and those ported from 001: CastReviewGameTests' 30,
        // SchoolInscriptionNativeGameTests' 2 and TouchRegressionGameTests' 22.
        assertEquals(186 + 30 + 2 + 22, tests);
        // The template is the mod's own structure file.
        assertNotNull(OptionalModGate.class.getResource("/data/ars_n_spells/structure/platform.nbt"));
    }

    /**
     * Paths relative to the directory and sorted, so the two snapshots compare equal regardless of
     * walk order.
     */
    private static List<String> runFiles(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.map(dir::relativize).map(Path::toString).sorted().toList();
        }
    }
}
