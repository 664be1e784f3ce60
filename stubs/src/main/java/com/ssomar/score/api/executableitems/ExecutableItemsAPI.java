// Stand-in for SCore's ExecutableItemsAPI (com.ssomar.score.api.executableitems.ExecutableItemsAPI).
package com.ssomar.score.api.executableitems;

import com.ssomar.executableitems.ExecutableItems;
import com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface;

public final class ExecutableItemsAPI {
    private ExecutableItemsAPI() {
    }

    public static ExecutableItemsManagerInterface getExecutableItemsManager() {
        if (ExecutableItems.manager() == null) throw new IllegalStateException("ExecutableItems is not enabled");
        return ExecutableItems.manager();
    }
}
