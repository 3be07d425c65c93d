// Stand-in of Velocity's API: the command manager, as far as TallaDex registers its command.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
