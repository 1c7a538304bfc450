/*
 * Rewrites bytecode so that constructions of the four Kleiders renderer classes go through
 * RendererCache.create instead. For each class accepted by shouldScan that contains a NEW of one
 * of those owners, find pairs each matching <init> call with its NEW and the DUP after it. apply
 * then registers the site in CallSites and replaces NEW, DUP and <init> with a constant id, a
 * static hook call and a cast. It also strips the removed uninitialized value from stack map
 * frames. warmUp loads the classes patch relies on ahead of time.
 */
package com.talrivex.kleidersfix.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class CallSitePatcher {

    private static final Logger LOGGER = LogManager.getLogger("KleidersFix");

    private static final String CTX = "net/minecraft/client/renderer/entity/EntityRendererProvider$Context";
    private static final String RL = "net/minecraft/resources/ResourceLocation";
    private static final String KLEIDERS_PKG = "com/kleiders/kleidersplayerrenderer/";
    private static final String OWN_PKG = "com/talrivex/kleidersfix/";

    /** Classes do Kleiders cujas construcoes sao trocadas pelo cache. */
    private static final Set<String> OWNERS = Set.of(
            KLEIDERS_PKG + "KleidersSkinRenderer",
            KLEIDERS_PKG + "ClassicPlayerRenderer",
            KLEIDERS_PKG + "InternalPlayerRenderer",
            KLEIDERS_PKG + "ExternalPlayerRenderer");

    /**
     * These are the two supported constructors: (Context, boolean slim, ResourceLocation) and
     * (Context, ResourceLocation). Any other constructor signature is left alone.
     */
    private static final String CTOR_SLIM =
            "(L" + CTX + ";ZL" + RL + ";)V";
    private static final String CTOR_NO_SLIM =
            "(L" + CTX + ";L" + RL + ";)V";

    /** Hook chamado no lugar do construtor, referenciado por nome. */
    private static final String HOOK_OWNER = "com/talrivex/kleidersfix/client/RendererCache";
    private static final String HOOK_NAME = "create";
    /**
     * Each hook descriptor is the matching constructor's argument list plus an int site id, so the
     * constructor arguments already on the stack feed the hook unchanged.
     */
    private static final String HOOK_SLIM =
            "(L" + CTX + ";ZL" + RL + ";I)Ljava/lang/Object;";
    private static final String HOOK_NO_SLIM =
            "(L" + CTX + ";L" + RL + ";I)Ljava/lang/Object;";

    /**
     * Prefixes are in internal slash form. The Kleiders package and this mod's own package are
     * excluded, so the renderer classes and the hook are never rewritten.
     */
    private static final String[] SKIP = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/",
            "net/minecraft/", "com/mojang/", "net/minecraftforge/",
            "cpw/mods/", "org/spongepowered/", "org/objectweb/",
            "org/apache/", "org/slf4j/", "org/lwjgl/", "org/joml/",
            "com/google/", "it/unimi/", "io/netty/", "com/electronwill/",
            "org/openjdk/", "kotlin/", KLEIDERS_PKG, OWN_PKG
    };

    private CallSitePatcher() {}

    /** Carrega antecipadamente as classes que o patcher usa, criando instancias descartaveis. */
    public static void warmUp() {
        // Each line forces its class to load now, CallSites and the record Found included, rather
        // than on first use inside patch.
        CallSites.count();
        new ClassNode();
        new InsnList();
        new LdcInsnNode(0);
        new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/Object");
        new MethodInsnNode(Opcodes.INVOKESTATIC, "a", "b", "()V", false);
        new ArrayDeque<>().push(new Object());
        Collections.newSetFromMap(new IdentityHashMap<>()).add(new Object());
        new Found(null, null, null).hashCode();
    }

    /**
     * Built-in prefixes are tested first, then scan_exclude, which EarlyConfig has already turned
     * into slash form. The first call to scanExclude reads the config file.
     */
    public static boolean shouldScan(String internalName) {
        for (String prefix : SKIP) {
            if (internalName.startsWith(prefix)) return false;
        }
        for (String prefix : EarlyConfig.scanExclude()) {
            if (internalName.startsWith(prefix)) return false;
        }
        return true;
    }

    private record Found(TypeInsnNode newInsn, AbstractInsnNode dupInsn, MethodInsnNode ctorCall) {}

    /** @return quantos lugares foram corrigidos nesta classe */
    public static int patch(ClassNode classNode) {
        if (classNode.name == null || !shouldScan(classNode.name)) return 0;
        // Cheap pre-check: a class with no NEW of a listed owner is returned untouched before any
        // matching work.
        if (!mentionsKleiders(classNode)) return 0;

        // Coleta todos os lugares de todos os metodos antes de alterar qualquer um.
        Map<MethodNode, List<Found>> work = new HashMap<>();
        for (MethodNode method : classNode.methods) {
            List<Found> found = find(classNode, method);
            if (!found.isEmpty()) work.put(method, found);
        }
        if (work.isEmpty()) return 0;

        int patched = 0;
        for (var entry : work.entrySet()) {
            MethodNode method = entry.getKey();
            for (Found site : entry.getValue()) {
                apply(classNode, method, site);
                patched++;
            }
        }
        return patched;
    }

    private static boolean mentionsKleiders(ClassNode classNode) {
        for (MethodNode method : classNode.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn.getOpcode() == Opcodes.NEW
                        && OWNERS.contains(((TypeInsnNode) insn).desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Found> find(ClassNode classNode, MethodNode method) {
        if (method.instructions == null || method.instructions.size() == 0) return List.of();

        List<Found> result = new ArrayList<>();
        // Um mapa por dono casa cada <init> com o NEW aberto mais recente do mesmo dono.
        Map<String, Deque<TypeInsnNode>> open = new HashMap<>();

        for (AbstractInsnNode insn : method.instructions) {
            int op = insn.getOpcode();
            if (op == Opcodes.NEW) {
                TypeInsnNode type = (TypeInsnNode) insn;
                if (OWNERS.contains(type.desc)) {
                    // Nested constructions of the same owner stack up. For NEW A, NEW A, <init> A,
                    // <init> A, the first <init> takes the inner NEW and the second takes the
                    // outer one.
                    open.computeIfAbsent(type.desc, k -> new ArrayDeque<>()).push(type);
                }
            } else if (op == Opcodes.INVOKESPECIAL) {
                MethodInsnNode call = (MethodInsnNode) insn;
                if (!"<init>".equals(call.name) || !OWNERS.contains(call.owner)) continue;

                Deque<TypeInsnNode> stack = open.get(call.owner);
                TypeInsnNode newInsn = stack == null ? null : stack.poll();
                // An <init> with no open NEW, such as a super or this call inside a constructor,
                // is skipped.
                if (newInsn == null) continue;

                // The NEW has already been taken off its stack here, so even a skipped site does
                // not stay open for a later <init>.
                boolean slimVersion = CTOR_SLIM.equals(call.desc);
                if (!slimVersion && !CTOR_NO_SLIM.equals(call.desc)) {
                    // Assinatura desconhecida: o lugar fica como esta.
                    LOGGER.warn("[KleidersFix] Construtor desconhecido {}{} em {}.{} - ignorado",
                            call.owner, call.desc, classNode.name, method.name);
                    continue;
                }

                // So o padrao NEW seguido de DUP e corrigido; qualquer outro e ignorado.
                AbstractInsnNode dup = nextReal(newInsn);
                if (dup == null || dup.getOpcode() != Opcodes.DUP) {
                    LOGGER.warn("[KleidersFix] Padrao de bytecode inesperado em {}.{} - ignorado",
                            classNode.name, method.name);
                    continue;
                }
                result.add(new Found(newInsn, dup, call));
            }
        }

        return result;
    }

    private static void apply(ClassNode classNode, MethodNode method, Found site) {
        MethodInsnNode ctor = site.ctorCall;
        boolean slim = CTOR_SLIM.equals(ctor.desc);
        String location = classNode.name.replace('/', '.') + "." + method.name;
        // The id is the site's index in CallSites and is later passed back to RendererCache to
        // look up owner, descriptor and location.
        int id = CallSites.register(ctor.owner, ctor.desc, slim, location);

        // Os labels logo antes do NEW identificam o tipo nao inicializado nos frames.
        Set<LabelNode> labels = Collections.newSetFromMap(new IdentityHashMap<>());
        // Walks back only over labels, line numbers and frames, stopping at the first real
        // instruction.
        for (AbstractInsnNode insn = site.newInsn.getPrevious();
                // getOpcode() < 0 = pseudo-instrucao (label, frame, linha)
                insn != null && insn.getOpcode() < 0; insn = insn.getPrevious()) {
            if (insn instanceof LabelNode label) labels.add(label);
        }

        // Stack trace for the slim form: before, NEW and DUP leave two uninitialized refs, the
        // arguments add context, slim and texture, and <init> consumes one ref with the arguments,
        // leaving one. After, only context, slim and texture are pushed, LDC adds the id, and the
        // hook consumes all four and returns one Object, so the stack depth after the site is the
        // same.
        InsnList call = new InsnList();
        call.add(new LdcInsnNode(id));
        call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK_OWNER, HOOK_NAME,
                slim ? HOOK_SLIM : HOOK_NO_SLIM, false));
        // O hook devolve Object; o cast restaura o tipo que o codigo seguinte espera.
        call.add(new TypeInsnNode(Opcodes.CHECKCAST, ctor.owner));

        // Troca o NEW+DUP+<init> pelo hook+cast. insert(node, list) posiciona depois do node.
        method.instructions.insert(ctor, call);
        // Removal comes after the insert because the insert is anchored on the ctor node.
        method.instructions.remove(ctor);
        method.instructions.remove(site.dupInsn);
        method.instructions.remove(site.newInsn);

        // Remove dos frames as referencias ao tipo nao inicializado do NEW removido.
        if (!labels.isEmpty()) {
            for (AbstractInsnNode insn : method.instructions) {
                if (!(insn instanceof FrameNode frame)) continue;
                if (frame.stack != null) {
                    // A value that only the removed NEW or DUP pushed no longer exists, so it is
                    // dropped from frame stacks. An F_SAME1 frame left with no stack item becomes
                    // F_SAME.
                    frame.stack.removeIf(labels::contains);
                    if (frame.type == Opcodes.F_SAME1 && frame.stack.isEmpty()) {
                        frame.type = Opcodes.F_SAME;
                    }
                }
                if (frame.local != null) {
                    // Locals are replaced with TOP rather than removed so the positions of the
                    // other locals stay the same.
                    frame.local.replaceAll(o -> labels.contains(o) ? Opcodes.TOP : o);
                }
            }
        }

        if (EarlyConfig.logPatchedSites()) {
            LOGGER.info("[KleidersFix] #{} {} -> cache ({})", id,
                    ctor.owner.substring(ctor.owner.lastIndexOf('/') + 1), location);
        }
    }

    /**
     * Returns the first real instruction after insn, or null at the end of the list.
     */
    private static AbstractInsnNode nextReal(AbstractInsnNode insn) {
        for (AbstractInsnNode next = insn.getNext(); next != null; next = next.getNext()) {
            // getOpcode() < 0 = pseudo-instrucao (label, frame, linha)
            if (next.getOpcode() >= 0) return next;
        }
        return null;
    }
}
