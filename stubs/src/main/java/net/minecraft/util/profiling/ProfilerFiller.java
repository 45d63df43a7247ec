// Stand-in for Minecraft's ProfilerFiller (1.21.1, Mojang names): named timing sections. Not Minecraft's code.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void startTick();

    void endTick();

    void push(String name);

    void pop();

    void popPush(String name);
}
