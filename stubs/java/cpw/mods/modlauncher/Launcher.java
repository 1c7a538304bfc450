// Stand-in for ModLauncher's Launcher: the running launcher and the launch plugins it holds.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

public class Launcher {

    public static Launcher INSTANCE;

    private final LaunchPluginHandler launchPlugins;

    public Launcher(ILaunchPluginService... builtIn) {
        launchPlugins = new LaunchPluginHandler(builtIn);
        INSTANCE = this;
    }

    public LaunchPluginHandler launchPlugins() {
        return launchPlugins;
    }
}
