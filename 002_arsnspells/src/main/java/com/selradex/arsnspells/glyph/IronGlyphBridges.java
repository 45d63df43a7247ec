package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridgeImpl;

/**
 * Resolves the adapter bridge exactly once, and picks an implementation that does not touch the
 * adapter classes when Irons is absent. The implementation is chosen inside an inner holder class,
 * so the adapter classes load only when the bridge is first asked for it.
 */
public final class IronGlyphBridges {

    private static volatile IronGlyphBridge bridge;

    private IronGlyphBridges() {}

    public static IronGlyphBridge get() {
        IronGlyphBridge current = bridge;
        if (current == null) {
            synchronized (IronGlyphBridges.class) {
                // Read again under the lock, since another thread may have published the bridge
                // after the unlocked check above.
                current = bridge;
                if (current == null) {
                    current = IronsCompat.isLoaded() ? IronsHolder.create() : AbsentIronGlyphBridge.INSTANCE;
                    bridge = current;
                }
            }
        }
        return current;
    }

    /**
     * IronGlyphBridgeImpl is named only in this holder, so get() resolves it only on the path
     * where Irons reports loaded.
     */
    private static final class IronsHolder {
        static IronGlyphBridge create() {
            return new IronGlyphBridgeImpl();
        }
    }
}
