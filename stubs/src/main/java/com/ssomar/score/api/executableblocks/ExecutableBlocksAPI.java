// Stand-in for SCore's ExecutableBlocksAPI (com.ssomar.score.api.executableblocks.ExecutableBlocksAPI).
package com.ssomar.score.api.executableblocks;

import com.ssomar.executableblocks.ExecutableBlocks;
import com.ssomar.score.api.executableblocks.config.ExecutableBlocksManagerInterface;

public final class ExecutableBlocksAPI {
    private ExecutableBlocksAPI() {
    }

    public static ExecutableBlocksManagerInterface getExecutableBlocksManager() {
        if (ExecutableBlocks.manager() == null) throw new IllegalStateException("ExecutableBlocks is not enabled");
        return ExecutableBlocks.manager();
    }
}
