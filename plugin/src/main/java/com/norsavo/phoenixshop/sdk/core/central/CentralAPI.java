/*
 * Declares an empty public class with no fields or methods.
 */
package com.norsavo.phoenixshop.sdk.core.central;

public class CentralAPI {
}
