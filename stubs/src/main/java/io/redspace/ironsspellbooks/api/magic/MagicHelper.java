// Stand-in for Iron's Spells' MagicHelper: holds the magic manager. A stand-in written from this mod's call
// sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;

public final class MagicHelper {
    public static final MagicManager MAGIC_MANAGER = new MagicManager();

    private MagicHelper() {}
}
