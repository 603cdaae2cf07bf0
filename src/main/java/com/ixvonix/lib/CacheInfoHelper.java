package com.ixvonix.lib;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows each module's cached ad loader and describes what it holds.
 */
public final class CacheInfoHelper {

    /**
     * The one process-wide instance; the constructor is private.
     */
    public static final CacheInfoHelper INSTANCE = new CacheInfoHelper();

    private final Map<ModuleAdName, ModuleCachedAdLoader> loaders = new ConcurrentHashMap<>();

    private CacheInfoHelper() {
    }

    /**
     * The latest loader of a module replaces any earlier one.
     */
    public void register(@NotNull ModuleCachedAdLoader loader) {
        // ConcurrentHashMap rejects null keys, so a loader whose getModuleAdName() is null throws
        // here.
        loaders.put(loader.getModuleAdName(), loader);
    }

    /**
     * The cache bits of the module's loader (its getCacheInfo()), or "0" when it has none.
     */
    @NotNull
    public String describe(@NotNull ModuleAdName moduleAdName) {
        ModuleCachedAdLoader loader = loaders.get(moduleAdName);
        // "0" stands for a module with no registered loader.
        return loader != null ? loader.getCacheInfo() : "0";
    }
}
