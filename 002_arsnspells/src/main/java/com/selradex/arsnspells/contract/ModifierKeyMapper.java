package com.selradex.arsnspells.contract;

/** Maps a modifier string to a key. */
public interface ModifierKeyMapper<K> {
    /**
     * Generic over the key type, so each implementation chooses its own key.
     */
    K map(String modifier);
}
