// Stand-in for Ars Nouveau's ManaCap: a player's Ars mana (current and maximum) and its sync to the client.
// A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.capability;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class ManaCap {
    /** The entity that carries this mana: the player as it is now, after a respawn or relog too. */
    LivingEntity entity;
    private double mana;
    /** What a player starts with before gear, glyphs or tiers add to it. */
    private int maxMana = 100;

    public ManaCap attachTo(LivingEntity entity) {
        this.entity = entity;
        return this;
    }

    public double getCurrentMana() {
        return mana;
    }

    public int getMaxMana() {
        return maxMana;
    }

    public void setMaxMana(int maxMana) {
        this.maxMana = Math.max(0, maxMana);
    }

    /** Sets the mana, kept between zero and the maximum; returns the stored value. */
    public double setMana(double mana) {
        this.mana = Math.max(0.0, Math.min(mana, maxMana));
        return this.mana;
    }

    public double addMana(double amount) {
        return setMana(mana + amount);
    }

    public double removeMana(double amount) {
        return setMana(mana - Math.max(0.0, amount));
    }

    /** Sends the current and maximum mana to the player's client. */
    public void syncToClient(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new SyncPayload(mana, maxMana));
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
