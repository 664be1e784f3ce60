package com.norsavo.phoenixshop.lib.common.utils.utility;

/**
 * The sdk's argument checks under this package's name.
 */
public class Validate extends com.norsavo.phoenixshop.sdk.api.utilities.Validate {
}
