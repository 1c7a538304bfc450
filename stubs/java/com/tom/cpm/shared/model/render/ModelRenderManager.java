// Stand-in for Customizable Player Models' ModelRenderManager: the two getHolderSafe methods that
// read a value from a model holder and hand a holder to a setter.
package com.tom.cpm.shared.model.render;

import java.util.function.Consumer;
import java.util.function.Function;

public class ModelRenderManager {

    public <H, R> R getHolderSafe(H holder, String boneId, Function<H, R> getter, R defaultValue, boolean needLayer) {
        return getter.apply(holder);
    }

    public <H> void getHolderSafe(H holder, String boneId, Consumer<H> setter, boolean needLayer) {
        setter.accept(holder);
    }
}
