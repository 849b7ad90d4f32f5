// Stand-in for REI's REIPluginClient: only what this mod calls.
package me.shedaniel.rei.forge;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface REIPluginClient {
}
