/*
 * Marker type shared by the value modifiers defined in this package.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers;

public interface ObjectModifier {
}
