/*
 * Registers a launch plugin service with ModLauncher at runtime. It reads the launcher's
 * plugin-handler field, then replaces the handler's plugin map with a copy that contains the new
 * entry, using Unsafe field offsets for both the read and the write. Fields are found by their
 * declared type name, not by field name. The install method is synchronized and guarded by the
 * installed flag, so any later call returns true without touching the map again. Any failure is
 * logged and reported as false.
 */
package com.talrivex.kleidersfix.core;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.misc.Unsafe;

/**
 * Registra um {@link ILaunchPluginService} no ModLauncher em runtime, trocando
 * o mapa de plugins do {@code LaunchPluginHandler} por uma copia com o plugin
 * novo via Unsafe, em vez do {@code setAccessible} tradicional. Se algo falhar,
 * o patcher simplesmente nao e instalado e o jogo continua normal sem o fix.
 */
public final class LaunchPluginInstaller {

    private static final Logger LOGGER = LogManager.getLogger("KleidersFix");
    /**
     * This is volatile so that isInstalled sees a value set inside the synchronized install
     * without taking the lock.
     */
    private static volatile boolean installed;

    private LaunchPluginInstaller() {
    }

    public static boolean isInstalled() {
        return installed;
    }

    public static synchronized boolean install(final ILaunchPluginService plugin) {
        if (installed) return true;
        try {
            final Launcher launcher = Launcher.INSTANCE;
            if (launcher == null) {
                LOGGER.warn("[KleidersFix] Launcher.INSTANCE nulo - fix desativado");
                return false;
            }
            final Unsafe unsafe = unsafe();

            // This takes the first non-static field whose declared type is the handler class,
            // searching the launcher's class and then its superclasses.
            final Field handlerField = findField(launcher.getClass(), "cpw.mods.modlauncher.LaunchPluginHandler");
            if (handlerField == null) {
                LOGGER.warn("[KleidersFix] LaunchPluginHandler nao encontrado nesta versao do ModLauncher - fix desativado");
                return false;
            }
            final Object handler = unsafe.getObject(launcher, unsafe.objectFieldOffset(handlerField));

            final Field mapField = findField(handler.getClass(), Map.class.getName());
            if (mapField == null) {
                LOGGER.warn("[KleidersFix] Mapa de plugins nao encontrado - fix desativado");
                return false;
            }
            final long mapOffset = unsafe.objectFieldOffset(mapField);

            // The handler's monitor is held across the read, copy and swap, so the
            // check-then-replace cannot interleave with other code locking the same handler.
            synchronized (handler) {
                final Map<String, ILaunchPluginService> existing = (Map<String, ILaunchPluginService>) unsafe.getObject(handler, mapOffset);
                // If a plugin with the same name is already registered, the map is left untouched
                // and the call still counts as success.
                if (existing.containsKey(plugin.name())) {
                    installed = true;
                    return true;
                }
                // The existing map is never mutated, only replaced. The LinkedHashMap keeps the
                // existing iteration order and appends the new plugin last.
                final Map<String, ILaunchPluginService> copy = new LinkedHashMap<>(existing);
                copy.put(plugin.name(), plugin);
                unsafe.putObject(handler, mapOffset, copy);
            }
            installed = true;
            LOGGER.info("[KleidersFix] Patcher do Kleiders ativo");
            return true;
        } catch (final Throwable e) {
            LOGGER.error("[KleidersFix] Nao foi possivel registrar o patcher - fix desativado", e);
            return false;
        }
    }

    /**
     * Fields are matched on the exact declared type name, so "java.util.Map" matches a field typed
     * Map but not one typed HashMap. This returns the first match, or null if there is none.
     */
    private static Field findField(final Class<?> type, final String typeName) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(typeName)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Unsafe unsafe() throws ReflectiveOperationException {
        final Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // The argument is null because theUnsafe is a static field.
        return (Unsafe) f.get(null);
    }
}
