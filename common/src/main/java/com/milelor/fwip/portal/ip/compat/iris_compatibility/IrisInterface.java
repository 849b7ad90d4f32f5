package com.milelor.fwip.portal.ip.compat.iris_compatibility;

import com.milelor.fwip.portal.sp.platform.Platform;

/**
 * What the engine asks about Iris. Plain: no shader pipeline is rebuilt, so the answers are the state the
 * invoker holds ({@link Invoker#shadersEnabled}, {@link Invoker#renderingShadowMap}), set by whatever drives
 * a shader pass; both stay false unless Iris is loaded and something sets them.
 */
public final class IrisInterface {
    private IrisInterface() {
    }

    public static final Invoker invoker = new Invoker();

    public static final class Invoker {
        public boolean shadersEnabled;
        public boolean renderingShadowMap;

        public boolean isIrisPresent() {
            return Platform.get().isModLoaded("iris");
        }

        public boolean isShaders() {
            return shadersEnabled && isIrisPresent();
        }

        public boolean isRenderingShadowMap() {
            return renderingShadowMap && isShaders();
        }
    }
}
