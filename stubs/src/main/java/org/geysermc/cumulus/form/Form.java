// Stand-in for Cumulus' Form (org.geysermc.cumulus.form.Form): a Bedrock form sent to a player.
package org.geysermc.cumulus.form;

import lombok.Getter;

/**
 * The player's client answers a form through its {@code respond} method, or closes it; an answer
 * that does not fit the form counts as invalid, like closing it.
 */
public abstract class Form {
    @Getter
    private final String title;
    private final Runnable closedOrInvalid;

    Form(String title, Runnable closedOrInvalid) {
        this.title = title;
        this.closedOrInvalid = closedOrInvalid;
    }

    /** The player closed the form without answering. */
    public void close() {
        if (closedOrInvalid != null) closedOrInvalid.run();
    }
}
