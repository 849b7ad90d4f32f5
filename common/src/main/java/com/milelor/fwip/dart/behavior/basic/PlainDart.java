/*
 * Plain dart behavior: binds the PLAIN type and overrides no hooks, adding no effect.
 */
package com.milelor.fwip.dart.behavior.basic;

import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartTypes;

/** The no-effect baseline dart. */
public final class PlainDart extends DartBehavior {

    public PlainDart() {
        super(DartTypes.PLAIN);
    }
}
