// Stand-in for ModLauncher's ILaunchPluginService: a plugin that may rewrite each class as it loads.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface ILaunchPluginService {

    enum Phase { BEFORE, AFTER }

    /** What processClassWithFlags asks of the class writer; COMPUTE_FRAMES is ASM's flag. */
    final class ComputeFlags {
        public static final int NO_REWRITE = 0;
        public static final int SIMPLE_REWRITE = 0x100;
        public static final int COMPUTE_FRAMES = ClassWriter.COMPUTE_FRAMES;
    }

    String name();

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    default EnumSet<Phase> handlesClass(Type classType, boolean isEmpty, String reason) {
        return handlesClass(classType, isEmpty);
    }

    default boolean processClass(Phase phase, ClassNode classNode, Type classType, String reason) {
        return false;
    }

    default int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason) {
        return processClass(phase, classNode, classType, reason) ? ComputeFlags.SIMPLE_REWRITE : ComputeFlags.NO_REWRITE;
    }
}
