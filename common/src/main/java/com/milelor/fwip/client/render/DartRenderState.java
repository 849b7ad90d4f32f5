package com.milelor.fwip.client.render;

import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;

import net.minecraft.client.renderer.entity.state.ArrowRenderState;

/**
 * Vanilla's {@link ArrowRenderState} with the flags Fwip's darts care about.
 */
public class DartRenderState extends ArrowRenderState {
	/**
	 * Defaults to the plain type until something sets it.
	 */
	public DartType dartType = DartTypes.PLAIN;
	public boolean barbed;
	public boolean glowingTip;
	/** Whether the dart is stuck in the ground. */
	public boolean inGround;
	/** Roll angle of the dart. */
	public float roll;
}
