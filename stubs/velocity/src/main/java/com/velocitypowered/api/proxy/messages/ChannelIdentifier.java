// Stand-in of Velocity's API: a plugin channel's name.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    /** The name as the client sends it, like "talladex:api". */
    String getId();
}
