// Stand-in for what a client carries over when one server transfers it to another; no server transfers it here.
package net.minecraft.client.multiplayer;

public final class TransferState {
    private TransferState() {
    }
}
