// Stand-in for the collector of what the narrator reads on a screen: the texts an element gives, by kind, read in
// the order of the kinds; only those that changed since the last reading unless all are asked for.
package net.minecraft.client.gui.narration;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ScreenNarrationCollector {
    private final Map<NarratedElementType, String> current = new EnumMap<>(NarratedElementType.class);
    private final Map<NarratedElementType, String> read = new EnumMap<>(NarratedElementType.class);

    public void update(Consumer<NarrationElementOutput> source) {
        current.clear();
        source.accept((type, text) -> current.put(type, text.getString()));
    }

    public String collectNarrationText(boolean collectAll) {
        String text = current.entrySet().stream()
                .filter(entry -> collectAll || !Objects.equals(read.get(entry.getKey()), entry.getValue()))
                .map(Map.Entry::getValue).collect(Collectors.joining(". "));
        read.clear();
        read.putAll(current);
        return text;
    }
}
