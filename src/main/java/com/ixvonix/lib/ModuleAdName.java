package com.ixvonix.lib;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The app's ad placements, named as in the ad loaders' JSON.
 */
public enum ModuleAdName {
    OPENING("opening"),
    CORNER("corner"),
    CREATE("create"),
    SAVE("save"),
    LOBBY("lobby");

    private final String name;

    ModuleAdName(String name) {
        this.name = name;
    }

    /**
     * Lower-case JSON name; name() still gives the upper-case constant name.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The item name ad events of this module are recorded under.
     */
    @NotNull
    public String getTrackingName() {
        // Example: CORNER gives "corner_ad".
        return name + "_ad";
    }

    @Nullable
    public static ModuleAdName retrieve(@Nullable String name) {
        // Exact, case-sensitive match on the JSON name; null or unknown input returns null.
        for (ModuleAdName adName : values()) {
            if (adName.name.equals(name)) {
                return adName;
            }
        }
        return null;
    }
}
