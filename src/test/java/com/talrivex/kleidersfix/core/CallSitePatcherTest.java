package com.talrivex.kleidersfix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrivex.kleidersfix.TestHost;

import host.ForgeClient;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class CallSitePatcherTest {

    @TempDir
    static Path game;

    /** The stand-in MCreator class, which builds a Kleiders renderer with each constructor. */
    static ClassNode mcreatorClass() throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(ForgeClient.MCREATOR_RENDER).accept(node, 0);
        return node;
    }

    @Test
    void skippedAndExcludedPackagesAreLeftAsTheyAre() throws IOException {
        TestHost.config(game, "scan_exclude=net.mcreator.capes");
        assertEquals(0, CallSitePatcher.patch(mcreatorClass()));
        TestHost.config(game, "");
        ClassNode own = mcreatorClass();
        own.name = "com/talrivex/kleidersfix/Other";
        assertEquals(0, CallSitePatcher.patch(own));
        assertEquals(2, CallSitePatcher.patch(mcreatorClass()));
    }

    @Test
    void anUnknownConstructorIsLeftAsItIs() throws IOException {
        TestHost.config(game, "");
        ClassNode node = mcreatorClass();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.startsWith("com/kleiders/")) {
                    call.desc = "(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;)V";
                }
            }
        }
        assertEquals(0, CallSitePatcher.patch(node));
    }
}
