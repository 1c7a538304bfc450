/*
 * Registry shared by the transformer and the runtime hook. Each rewritten site gets a sequential
 * index starting at 0, which is injected into the bytecode and used by RendererCache to look the
 * site up.
 */
package com.talrivex.kleidersfix.core;

import java.util.ArrayList;
import java.util.List;

public final class CallSites {

    public record Site(String owner, String ctorDesc, boolean hasSlim, String location) {}

    private static final List<Site> SITES = new ArrayList<>();

    private CallSites() {}

    /** O indice devolvido vai como constante inline na chamada injetada, sem nenhum campo. */
    public static synchronized int register(String owner, String ctorDesc, boolean hasSlim, String location) {
        SITES.add(new Site(owner, ctorDesc, hasSlim, location));
        return SITES.size() - 1;
    }

    /**
     * An id that was never registered throws IndexOutOfBoundsException from the list.
     */
    public static synchronized Site get(int id) {
        return SITES.get(id);
    }

    public static synchronized int count() {
        return SITES.size();
    }
}
