// Stand-in of Velocity's API: a command that gets its arguments as a split array.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    interface Invocation {
        CommandSource source();

        /** The words after the alias; for suggestions the last one may be empty. */
        String[] arguments();
    }

    void execute(Invocation invocation);

    boolean hasPermission(Invocation invocation);

    List<String> suggest(Invocation invocation);
}
