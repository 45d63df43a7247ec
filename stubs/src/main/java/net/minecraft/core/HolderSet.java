// Stand-in for Minecraft's HolderSet (1.21.1, Mojang names): an ordered set of holders; Named is a tag's members.
// Written from this mod's call sites; not Minecraft's code.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new ListBacked<>(List.copyOf(holders));
    }

    class ListBacked<T> implements HolderSet<T> {
        protected final List<Holder<T>> contents;

        ListBacked(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents.get(index);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }

    final class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;

        /**
         * Members here are fixed when the set is built; in Minecraft a Named set starts unbound
         * and gets or changes its members later through bind.
         */
        Named(TagKey<T> key, List<Holder<T>> contents) {
            super(List.copyOf(contents));
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }
    }
}
