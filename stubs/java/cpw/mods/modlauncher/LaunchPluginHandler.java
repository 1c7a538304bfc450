// Stand-in for ModLauncher's LaunchPluginHandler: holds the launch plugins by name and runs them
// over each class that the game's class loader defines.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.ComputeFlags;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.Phase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public class LaunchPluginHandler {

    private final Map<String, ILaunchPluginService> plugins = new LinkedHashMap<>();

    LaunchPluginHandler(ILaunchPluginService... builtIn) {
        for (ILaunchPluginService plugin : builtIn) plugins.put(plugin.name(), plugin);
    }

    public Map<String, ILaunchPluginService> plugins() {
        return plugins;
    }

    /** Each plugin that handles the class in Phase.AFTER gets it; the class is written anew if one asks. */
    public byte[] transform(String className, byte[] bytes) {
        Type type = Type.getObjectType(className.replace('.', '/'));
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        int flags = ComputeFlags.NO_REWRITE;
        // The field is read here, for each class: an installer may have put a new map in it.
        for (ILaunchPluginService plugin : plugins.values()) {
            if (plugin.handlesClass(type, false, "classloading").contains(Phase.AFTER)) {
                flags |= plugin.processClassWithFlags(Phase.AFTER, node, type, "classloading");
            }
        }
        if (flags == ComputeFlags.NO_REWRITE) return bytes;
        ClassWriter writer = new ClassWriter(flags & ClassWriter.COMPUTE_FRAMES);
        node.accept(writer);
        return writer.toByteArray();
    }
}
