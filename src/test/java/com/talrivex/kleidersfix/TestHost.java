package com.talrivex.kleidersfix;

import com.talrivex.kleidersfix.core.EarlyConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/** Test helpers: the mod keeps process-wide state, which these set between cases of one JVM. */
public final class TestHost {

    /** Writes the config file in GAME_DIR/config and has EarlyConfig read it anew. */
    public static void config(Path gameDir, String properties) throws IOException {
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("kleidersfix-early.properties"), properties);
        setStatic(EarlyConfig.class, "loaded", false);
        EarlyConfig.load();
    }

    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the mod logs while the action runs (the host's Log4j config follows System.out). */
    public static String log(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
