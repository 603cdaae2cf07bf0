package com.ixvonix.lib;

/**
 * The moments that may start a module's cache loading, one bit each, matched against the
 * loader's cache_trigger mask.
 */
public enum ModuleAdCacheTrigger {
    /**
     * Bits 1, 2, 4, 8, 16: a mask of 5 matches OPENING and CREATE.
     */
    OPENING(1),
    CORNER(1 << 1),
    CREATE(1 << 2),
    SAVE(1 << 3),
    LOBBY(1 << 4);

    private final int value;

    ModuleAdCacheTrigger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
