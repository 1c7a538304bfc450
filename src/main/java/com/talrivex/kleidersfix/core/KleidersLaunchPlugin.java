/*
 * Hooks CallSitePatcher into ModLauncher's class loading. handlesClass requests the AFTER phase
 * only for non-empty classes that are being loaded for classloading and that shouldScan accepts;
 * processClassWithFlags then patches them. A class with at least one rewritten site is reported
 * with COMPUTE_FRAMES so its stack map frames are recomputed when it is written. Otherwise
 * NO_REWRITE signals that nothing changed.
 */
package com.talrivex.kleidersfix.core;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class KleidersLaunchPlugin implements ILaunchPluginService {

    public static final String NAME = "kleidersfix";

    private static final Logger LOGGER = LogManager.getLogger("KleidersFix");

    private static final String CLASSLOADING = "classloading";
    private static final EnumSet<Phase> AFTER = EnumSet.of(Phase.AFTER);
    private static final EnumSet<Phase> NONE = EnumSet.noneOf(Phase.class);

    private static volatile int patchedTotal;

    public static int patchedTotal() {
        return patchedTotal;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty) {
        // The two-argument form is treated as a classloading request.
        return handlesClass(classType, isEmpty, CLASSLOADING);
    }

    @Override
    public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty, String reason) {
        if (isEmpty || !CLASSLOADING.equals(reason)) return NONE;
        return CallSitePatcher.shouldScan(classType.getInternalName()) ? AFTER : NONE;
    }

    @Override
    public boolean processClass(Phase phase, ClassNode classNode, Type classType, String reason) {
        // True whenever a rewrite flag is returned, that is, when at least one site was patched.
        return processClassWithFlags(phase, classNode, classType, reason) != ComputeFlags.NO_REWRITE;
    }

    @Override
    public int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason) {
        // Other phases, a null node, or any reason other than classloading are left untouched.
        if (phase != Phase.AFTER || classNode == null || !CLASSLOADING.equals(reason)) {
            return ComputeFlags.NO_REWRITE;
        }
        try {
            int patched = CallSitePatcher.patch(classNode);
            if (patched <= 0) return ComputeFlags.NO_REWRITE;

            // += on a volatile is a read followed by a write, so the lock keeps concurrent class
            // loads from losing counts.
            synchronized (KleidersLaunchPlugin.class) {
                patchedTotal += patched;
            }
            return ComputeFlags.COMPUTE_FRAMES;
        } catch (Throwable t) {
            // Em caso de falha a classe e devolvida intacta.
            LOGGER.error("[KleidersFix] Falha ao analisar {} - classe deixada como estava",
                    classType.getClassName(), t);
            return ComputeFlags.NO_REWRITE;
        }
    }
}
