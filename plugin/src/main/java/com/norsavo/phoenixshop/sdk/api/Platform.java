package com.norsavo.phoenixshop.sdk.api;

/**
 * Represents the platform type in which the plugin is running.
 */
public interface Platform
{
}
