// Stand-in for Forge's CapabilityToken: only what this mod calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Captures a capability's type: subclass it anonymously, as in {@code new CapabilityToken<Foo>() {}}. */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {}

    /** The name of the captured type. */
    protected final String getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType parameterized)) {
            throw new IllegalStateException("CapabilityToken must be subclassed with its type argument");
        }
        return parameterized.getActualTypeArguments()[0].getTypeName();
    }
}
