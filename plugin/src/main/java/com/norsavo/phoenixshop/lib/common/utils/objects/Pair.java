/*
 * Mutable two-value holder with public fields plus Lombok getters and setters; of infers both type
 * parameters.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class Pair<A,B> {

    public static <P, Q> Pair<P, Q> of(P p, Q q) {
        return new Pair<P, Q>(p, q);
    }

    public A first;
    public B second;
}
