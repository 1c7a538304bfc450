/*
 * Reads kleidersfix-early.properties from the config folder on first use, writing the defaults
 * with an explanatory header when the file is missing, and keeps the parsed values in static
 * fields. Every public accessor calls load first, so the file is read once, whichever accessor
 * runs first. Because load is synchronized, the values it wrote are visible to the caller. Later
 * edits to the file are not re-read in the same run.
 */
package com.talrivex.kleidersfix.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

public final class EarlyConfig {

    private static final String FILE_NAME = "kleidersfix-early.properties";

    /** Carregada uma unica vez, no primeiro acesso. */
    private static volatile boolean loaded;

    private static boolean patchRenderers = true;
    private static boolean logPatchedSites = true;
    private static int cacheLimit = 128;
    private static List<String> scanExclude = Collections.emptyList();
    private static boolean cpmIgnoreModels = true;
    private static List<String> cpmModelPrefixes = List.of("net.mcreator.");

    private EarlyConfig() {}

    public static synchronized void load() {
        if (loaded) return;
        // Marcado logo no inicio: uma falha abaixo nao faz a leitura ser tentada de novo.
        loaded = true;

        // Every key read below has a default here, so getProperty never returns null for them; a
        // value from the file overrides its default.
        Properties defaults = new Properties();
        defaults.setProperty("patch_renderers", "true");
        defaults.setProperty("log_patched_sites", "true");
        defaults.setProperty("cache_limit", "128");
        defaults.setProperty("scan_exclude", "");
        defaults.setProperty("cpm_ignore_models", "true");
        defaults.setProperty("cpm_model_prefixes", "net.mcreator.");

        Properties props = new Properties(defaults);
        Path file = configDir().resolve(FILE_NAME);

        try {
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } else {
                // Only the defaults are written; Properties.store turns each header line into a #
                // comment line.
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    String header = String.join("\n",
                            " Kleiders Anim Fix - config antecipada (reinicie o jogo depois de mudar)",
                            " patch_renderers    : reaproveita os renderers do Kleiders em vez de criar um por quadro",
                            " log_patched_sites  : escreve no log cada lugar corrigido",
                            " cache_limit        : quantos renderers guardar no maximo (skins diferentes)",
                            " scan_exclude       : prefixos de pacote para NAO mexer, separados por virgula (ex: com/fulano/)",
                            " cpm_ignore_models  : faz o CPM ignorar os modelos gerados pelo MCreator",
                            " cpm_model_prefixes : prefixos de classe que o CPM deve ignorar, separados por virgula");
                    defaults.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), header);
                }
            }
        } catch (Exception e) {
            // Erro de leitura ou escrita: seguimos com os valores em memoria.
        }

        patchRenderers = bool(props, "patch_renderers");
        logPatchedSites = bool(props, "log_patched_sites");
        // A missing or non-numeric value falls back to 128, and anything below 8 is raised to 8,
        // so "3" gives 8 and "500" stays 500.
        cacheLimit = Math.max(8, integer(props, "cache_limit", 128));
        // scan_exclude stays in slash form to match internal class names, and cpm_model_prefixes
        // in dot form to match Class.getName, so "com.x." becomes "com/x/" for scan_exclude.
        scanExclude = list(props, "scan_exclude", true);
        cpmIgnoreModels = bool(props, "cpm_ignore_models");
        cpmModelPrefixes = list(props, "cpm_model_prefixes", false);
    }

    /** Pasta de config do FML, com fallback para {@code ./config}. */
    private static Path configDir() {
        try {
            // Any Throwable from FML's path lookup falls back to config relative to the working
            // directory.
            return FMLPaths.CONFIGDIR.get();
        } catch (Throwable t) {
            return Paths.get("config");
        }
    }

    private static boolean bool(Properties p, String key) {
        // parseBoolean is true only for "true", ignoring case, so "yes" or "1" read as false.
        return Boolean.parseBoolean(p.getProperty(key).trim());
    }

    private static int integer(Properties p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getProperty(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Normaliza cada entrada para o mesmo separador do pacote de origem: scan_exclude usa
     *  paths ({@code com/fulano/}) e cpm_model_prefixes usa nomes de classe ({@code com.fulano.}). */
    private static List<String> list(Properties p, String key, boolean pathStyle) {
        List<String> values = new ArrayList<>();
        // An empty value splits into one empty part, which is skipped, giving an empty list; " a ,
        // , b " gives [a, b].
        for (String part : p.getProperty(key, "").split(",")) {
            String entry = part.trim();
            if (entry.isEmpty()) continue;
            values.add(pathStyle ? entry.replace('.', '/') : entry.replace('/', '.'));
        }
        return Collections.unmodifiableList(values);
    }

    public static boolean patchRenderers() {
        load();
        return patchRenderers;
    }

    public static boolean logPatchedSites() {
        load();
        return logPatchedSites;
    }

    public static int cacheLimit() {
        load();
        return cacheLimit;
    }

    public static List<String> scanExclude() {
        load();
        return scanExclude;
    }

    public static boolean cpmIgnoreModels() {
        load();
        return cpmIgnoreModels;
    }

    /** Verdadeiro se a classe do modelo comeca com um dos prefixos de cpm_model_prefixes. */
    public static boolean isIgnoredCpmModel(Object model) {
        // A null model is never ignored and does not trigger loading of the config.
        if (model == null) return false;
        load();
        // Matches the runtime class name, so with the default prefix net.mcreator. any class under
        // that package is ignored, nested classes included.
        String name = model.getClass().getName();
        for (String prefix : cpmModelPrefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
