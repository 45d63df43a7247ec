// Stand-in for NeoForge's model data: what a block entity hands its model for drawing. Only the empty data is used.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
