/*
 * Carries one glyph invocation's inputs: caster, glyph key and catalog entry, hit result,
 * effective and native levels, cooldown and speed settings, plus session and invocation ids.
 */
package com.selradex.arsnspells.glyph.runtime;

import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;

public record GlyphRequest(ServerPlayer caster, ImportedGlyphKey key, CatalogEntry entry, HitResult hit, boolean selfHit,
                           int effectiveLevel, int nativeLevel, boolean applyCooldown, int speedSteps,
                           UUID sessionId, UUID invocationId) {
}
