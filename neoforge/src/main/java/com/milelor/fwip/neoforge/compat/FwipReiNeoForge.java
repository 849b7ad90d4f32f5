package com.milelor.fwip.neoforge.compat;

import com.milelor.fwip.compat.rei.FwipReiClientPlugin;
import com.milelor.fwip.compat.rei.FwipReiCommonPlugin;

import me.shedaniel.rei.forge.REIPluginClient;
import me.shedaniel.rei.forge.REIPluginCommon;

/** NeoForge entry points for REI. */
public final class FwipReiNeoForge {

    /**
     * Holder only: REI finds the nested classes through their annotations.
     */
    private FwipReiNeoForge() {}

    /** Client half: wraps the loader-neutral client plugin in REI's discovery annotation. */
    @REIPluginClient
    public static final class Client extends FwipReiClientPlugin {
    }

    /** Common half: wraps the loader-neutral common plugin in REI's discovery annotation. */
    @REIPluginCommon
    public static final class Common extends FwipReiCommonPlugin {
    }
}
