// Stand-in for Ars Nouveau's ManaCap: an entity's Ars mana (current and maximum, kept in its ManaData), its glyph
// bonus and its sync to the client. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.capability;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class ManaCap {
    LivingEntity entity;
    private ManaData manaData;

    public ManaCap(LivingEntity entity, ManaData manaData) {
        this.entity = entity;
        this.manaData = manaData;
    }

    public double getCurrentMana() {
        return manaData.getMana();
    }

    public int getMaxMana() {
        return manaData.getMaxMana();
    }

    public void setMaxMana(int maxMana) {
        manaData.setMaxMana(Math.max(0, maxMana));
    }

    /** Sets the mana, kept between zero and the maximum; returns the stored value. */
    public double setMana(double mana) {
        manaData.setMana(Math.max(0.0, Math.min(mana, manaData.getMaxMana())));
        return manaData.getMana();
    }

    public double addMana(double amount) {
        return setMana(manaData.getMana() + amount);
    }

    public double removeMana(double amount) {
        return setMana(manaData.getMana() - Math.max(0.0, amount));
    }

    /** How many known glyphs add to the maximum. */
    public int getGlyphBonus() {
        return manaData.getGlyphBonus();
    }

    public void setGlyphBonus(int glyphBonus) {
        manaData.setGlyphBonus(glyphBonus);
    }

    public int getBookTier() {
        return manaData.getBookTier();
    }

    public void setBookTier(int bookTier) {
        manaData.setBookTier(bookTier);
    }

    /** Sends the current and maximum mana to the player's client. */
    public void syncToClient(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new SyncPayload(getCurrentMana(), getMaxMana()));
    }

    /** The client copy of a player's Ars mana. */
    public record SyncPayload(double mana, int maxMana) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "mana_sync"));

        @Override
        public Type<SyncPayload> type() {
            return TYPE;
        }
    }
}
