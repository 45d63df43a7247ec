// Stand-in for the game client: the one instance holds the local player, the level being shown, the
// connection and the open screen with the layers under it. There is no window or renderer; the host sets the
// player, level, connection and integrated server it needs.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.extensions.IMinecraftExtension;

import org.jetbrains.annotations.Nullable;

public class Minecraft implements IMinecraftExtension {
    private static final Minecraft INSTANCE = new Minecraft();

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable Screen screen;
    /** What the player's crosshair is on: a block, an entity or a miss; set by the host. */
    public @Nullable HitResult hitResult;
    public final Font font = new Font();
    private final GameNarrator narrator = new GameNarrator();
    private final Deque<Screen> guiLayers = new ArrayDeque<>();
    private @Nullable ClientPacketListener connection;
    private @Nullable IntegratedServer singleplayerServer;
    private final int guiWidth = 427;
    private final int guiHeight = 240;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    /** Closes the open screen and its layers and opens the given one (null: back to the game), sized to the window. */
    public void setScreen(@Nullable Screen next) {
        while (!guiLayers.isEmpty()) {
            guiLayers.pop().removed();
        }
        if (screen != null && screen != next) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, guiWidth, guiHeight);
        }
    }

    @Override
    public void pushGuiLayer(Screen next) {
        if (screen != null) {
            guiLayers.push(screen);
        }
        screen = next;
        next.init(this, guiWidth, guiHeight);
    }

    @Override
    public void popGuiLayer() {
        if (guiLayers.isEmpty()) {
            setScreen(null);
            return;
        }
        if (screen != null) {
            screen.removed();
        }
        screen = guiLayers.pop();
    }
}
