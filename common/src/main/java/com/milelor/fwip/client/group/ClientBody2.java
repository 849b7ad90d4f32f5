package com.milelor.fwip.client.group;

import com.milelor.fwip.client.body2.Body2ClientSetup;

/** Client init for the second body batch. */
public final class ClientBody2 {
    private ClientBody2() {}

    /**
     * Only forwards to Body2ClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        Body2ClientSetup.init();
    }
}
