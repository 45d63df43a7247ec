// Stand-in for Minecraft's InactiveProfiler (1.21.1, Mojang names): a profiler that records nothing. Not
// Minecraft's code.
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {
    }

    @Override
    public void startTick() {
    }

    @Override
    public void endTick() {
    }

    @Override
    public void push(String name) {
    }

    @Override
    public void pop() {
    }

    @Override
    public void popPush(String name) {
    }
}
