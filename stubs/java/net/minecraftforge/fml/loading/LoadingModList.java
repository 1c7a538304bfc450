// Stand-in for Forge's LoadingModList: the ids of the mods found, null until the host lists them.
package net.minecraftforge.fml.loading;

import java.util.List;

public final class LoadingModList {

    private static LoadingModList instance;

    private final List<String> modIds;

    private LoadingModList(List<String> modIds) {
        this.modIds = modIds;
    }

    public static LoadingModList of(List<String> modIds) {
        instance = new LoadingModList(List.copyOf(modIds));
        return instance;
    }

    public static LoadingModList get() {
        return instance;
    }

    /** The mod's id stands for its mod file; null when no such mod was found. */
    public String getModFileById(String modId) {
        return modIds.contains(modId) ? modId : null;
    }
}
