package com.talrivex.kleidersfix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrivex.kleidersfix.TestHost;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyConfigTest {

    @TempDir
    static Path game;

    @Test
    void readsTheFileAndNormalizesThePrefixes() throws IOException {
        TestHost.config(game, "patch_renderers=false\nlog_patched_sites=FALSE\ncache_limit=300\n"
                + "scan_exclude= com.fulano. ,, org/beltrano/\ncpm_ignore_models=no\ncpm_model_prefixes=java/lang/\n");
        assertFalse(EarlyConfig.patchRenderers());
        assertFalse(EarlyConfig.logPatchedSites());
        assertEquals(300, EarlyConfig.cacheLimit());
        assertEquals(List.of("com/fulano/", "org/beltrano/"), EarlyConfig.scanExclude());
        assertFalse(EarlyConfig.cpmIgnoreModels());
        assertTrue(EarlyConfig.isIgnoredCpmModel(new Object()));
        assertFalse(EarlyConfig.isIgnoredCpmModel(null));
    }

    @Test
    void cacheLimitIsAtLeastEightAndFallsBackTo128() throws IOException {
        TestHost.config(game, "cache_limit=3");
        assertEquals(8, EarlyConfig.cacheLimit());
        TestHost.config(game, "cache_limit=abc");
        assertEquals(128, EarlyConfig.cacheLimit());
    }
}
