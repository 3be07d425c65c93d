// Stand-in of Velocity's API: what a command is registered under (the proxy keeps the details).
package com.velocitypowered.api.command;

public interface CommandMeta {
    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
