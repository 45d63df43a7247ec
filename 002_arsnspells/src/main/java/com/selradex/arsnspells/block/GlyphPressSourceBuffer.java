/*
 * Exposes a glyph press's free source to Ars Nouveau as a receive-only capability. The free amount
 * lives here, while capacity and the reserved amount come from the press, so the room left is
 * capacity minus free minus reserved. Changes that add source notify the press through
 * sourceChanged.
 */
package com.selradex.arsnspells.block;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;

final class GlyphPressSourceBuffer implements ISourceCap {
    private static final int MAX_RECEIVE = 1_000;
    private final GlyphPressBlockEntity press;
    private int free;

    GlyphPressSourceBuffer(GlyphPressBlockEntity press) { this.press = press; }
    int free() { return free; }

    /**
     * Clamps to zero and, unlike setSource, does not notify the press.
     */
    void setFree(int amount) { free = Math.max(0, amount); }
    private int room() { return Math.max(0, press.sourceCapacity() - free - press.reservedSource()); }
    /**
     * A request of 0 or less is treated as 1, so even an empty query needs one unit of room.
     */
    public boolean canAcceptSource(int amount) { return room() >= Math.max(1, amount); }
    public boolean canProvideSource(int amount) { return false; }
    public int getMaxExtract() { return 0; }
    public int getMaxReceive() { return MAX_RECEIVE; }
    public int getSource() { return free; }
    public int getSourceCapacity() { return Math.max(0, press.sourceCapacity() - press.reservedSource()); }
    public void setSource(int amount) {
        free = Math.max(0, Math.min(amount, press.sourceCapacity() - press.reservedSource()));
        press.sourceChanged();
    }
    public void setMaxSource(int max) {}
    @Override public int receiveSource(int amount, boolean simulate) {
        // With capacity 5000, reserved 1200 and free 3000, the room is 800, so a request of 1500
        // is capped to 1000 and then to 800.
        int accepted = Math.max(0, Math.min(Math.min(amount, MAX_RECEIVE), room()));
        if (!simulate && accepted > 0) { free += accepted; press.sourceChanged(); }
        return accepted;
    }
    @Override public int extractSource(int amount, boolean simulate) { return 0; }
}
