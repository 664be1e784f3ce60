package com.norsavo.phoenixshop.audit;

/**
 * The webhook notifications for sell boosters, set on the plugin by the add-on that sends them;
 * none is set in the core.
 */
public interface BoosterWebhooks {
}
