package com.selradex.arsnspells.contract;

import java.util.Objects;

/**
 * Pure transfer planning for imprint and inscription. Each refusal has its own reason so the
 * caller can tell them apart.
 */
public final class InscriptionPlanner {

    private InscriptionPlanner() {}

    /**
     * Every refusal consumes and produces zero and carries its own reason; success carries "ok".
     */
    public static InscriptionPlan plan(InscriptionView view) {
        // A null view or null kind throws instead of being refused.
        Objects.requireNonNull(view, "view");
        InscriptionSourceKind source = Objects.requireNonNull(view.sourceKind(), "sourceKind");
        InscriptionSourceKind target = Objects.requireNonNull(view.targetKind(), "targetKind");

        // A filled scroll target is reported as "not blank" before the emptiness check.
        if (target == InscriptionSourceKind.FILLED_SCROLL) {
            return new InscriptionPlan(source, target, 0, 0, "not blank");
        }
        if (!view.targetIsNativelyEmpty()) {
            return new InscriptionPlan(source, target, 0, 0, "target not empty");
        }
        // Zero or negative counts are refused, even for a reusable source that would consume
        // nothing.
        if (view.sourceStackCount() < 1) {
            return new InscriptionPlan(source, target, 0, 0, "insufficient stack");
        }

        if (source.isReusable()) {
            // Copy: consume nothing, because the source will still cast after this.
            return new InscriptionPlan(source, target, 0, 1, "ok");
        }
        // Move: consume one of the source.
        return new InscriptionPlan(source, target, 1, 1, "ok");
    }
}
