/*
 * Wraps one string as given and returns it unchanged from toPlainText.
 */
package com.norsavo.phoenixshop.sdk.api.text;

import lombok.Getter;

@Getter
public class PlainText implements Text {
    private final String text;

    public PlainText(String text) {
        this.text = text;
    }

    @Override
    public String toPlainText() {
        return text;
    }
}
