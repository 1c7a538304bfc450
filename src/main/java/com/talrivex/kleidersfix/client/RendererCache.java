/*
 * Runtime target of the rewritten Kleiders constructor calls: a renderer built for a given site,
 * texture and slim flag is stored and handed back on later calls instead of being constructed
 * again. Construction reads the site's owner and descriptor from CallSites and resolves its public
 * constructor once as a MethodHandle. The result goes into a size-bounded LRU map that
 * KleidersFixClient empties when renderer layers are rebuilt.
 */
package com.talrivex.kleidersfix.client;

import com.talrivex.kleidersfix.core.CallSites;
import com.talrivex.kleidersfix.core.EarlyConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RendererCache {

    private static final Logger LOGGER = LogManager.getLogger("KleidersFix");

    /**
     * Site is part of equality, so two call sites with the same texture and slim flag get separate
     * entries.
     */
    private record Key(int site, ResourceLocation texture, boolean slim) {}

    /** LRU limitado por cache_limit; todo acesso passa por {@code synchronized}. */
    private static final Map<Key, Object> CACHE = new LinkedHashMap<Key, Object>(32, 0.75F, true) {
        // With access order on, every get moves its entry to the end, so the eldest is the least
        // recently used. With a limit of 128, putting the 129th key evicts it. The limit is read
        // on each put and is never below 8.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Object> eldest) {
            return size() > EarlyConfig.cacheLimit();
        }
    };

    /** Handles de construtor, resolvidos sob demanda por dono e descritor. */
    private static final Map<String, MethodHandle> CONSTRUCTORS = new ConcurrentHashMap<>();

    private static volatile boolean announced;

    private RendererCache() {}

    /** Hook para construtores do Kleiders com o parametro {@code slim}. */
    public static Object create(EntityRendererProvider.Context context, boolean slim,
                                ResourceLocation texture, int site) {
        // Parameter order matches what the rewritten call site leaves on the stack: the
        // constructor's own arguments, then the injected site id last.
        return get(site, context, slim, texture);
    }

    /** Hook para construtores do Kleiders sem o parametro {@code slim}. */
    public static Object create(EntityRendererProvider.Context context,
                                ResourceLocation texture, int site) {
        return get(site, context, false, texture);
    }

    private static Object get(int site, EntityRendererProvider.Context context,
                              boolean slim, ResourceLocation texture) {
        Key key = new Key(site, texture, slim);
        // Reads also take the lock because an access-ordered LinkedHashMap reorders itself on get.
        synchronized (CACHE) {
            Object cached = CACHE.get(key);
            if (cached != null) return cached;
        }

        // Construido fora do lock. Se outra thread o criou enquanto construiamos, jogamos fora o nosso.
        Object built = construct(CallSites.get(site), context, slim, texture);

        if (!announced) {
            announced = true;
            LOGGER.info("[KleidersFix] Reaproveitando renderers do Kleiders em vez de criar um por quadro");
        }

        synchronized (CACHE) {
            // Two threads may both miss and build; putIfAbsent keeps the first stored renderer,
            // and both callers return that one.
            Object existing = CACHE.putIfAbsent(key, built);
            return existing != null ? existing : built;
        }
    }

    private static Object construct(CallSites.Site site, EntityRendererProvider.Context context,
                                    boolean slim, ResourceLocation texture) {
        // Handles are keyed by owner plus descriptor, so sites calling the same constructor share
        // one. If resolve throws, nothing is stored and the next call tries again.
        MethodHandle ctor = CONSTRUCTORS.computeIfAbsent(
                site.owner() + site.ctorDesc(), k -> resolve(site));
        try {
            return site.hasSlim()
                    ? ctor.invoke(context, slim, texture)
                    : ctor.invoke(context, texture);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException("[KleidersFix] Falha ao criar "
                    + site.owner() + " em " + site.location(), t);
        }
    }

    private static MethodHandle resolve(CallSites.Site site) {
        try {
            // Owner names are stored in internal slash form, so com/x/Y becomes com.x.Y; the class
            // is loaded and initialized through this class's loader.
            Class<?> owner = Class.forName(site.owner().replace('/', '.'), true,
                    RendererCache.class.getClassLoader());
            MethodType type = site.hasSlim()
                    ? MethodType.methodType(void.class, EntityRendererProvider.Context.class,
                            boolean.class, ResourceLocation.class)
                    : MethodType.methodType(void.class, EntityRendererProvider.Context.class,
                            ResourceLocation.class);
            return MethodHandles.publicLookup().findConstructor(owner, type);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("[KleidersFix] Construtor nao encontrado: "
                    + site.owner() + site.ctorDesc(), e);
        }
    }

    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    public static int size() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }
}
