// Stand-in for the client's narrator setting: what the narrator reads.
package net.minecraft.client;

public enum NarratorStatus {
    OFF,
    ALL,
    CHAT,
    SYSTEM
}
