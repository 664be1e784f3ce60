package com.norsavo.phoenixshop.lib.common.utils.api;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * One add-on of a product as the licensing api lists it: its page, name, description, rank and
 * prices.
 */
@Getter
@ToString
@RequiredArgsConstructor
public final class Product {

    private final String url;
    private final String name;
    private final String description;
    private final int popularityIndex;
    private final double originalPrice;
    private final double currentPrice;
}
