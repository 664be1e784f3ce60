/*
 * Single-method transform from a value to a value of the same type.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers;

public interface ObjectValueModifier<T> extends ObjectModifier {

    T process(T value);
}
