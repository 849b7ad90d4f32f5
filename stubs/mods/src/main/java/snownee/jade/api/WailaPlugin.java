// Stand-in for Jade's WailaPlugin: only what this mod calls.
package snownee.jade.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface WailaPlugin {
}
