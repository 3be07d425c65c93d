// Stand-in of Velocity's API: a channel named "namespace:name".
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    /** Takes "namespace:name"; anything without both parts is refused. */
    public static MinecraftChannelIdentifier from(String id) {
        int colon = id.indexOf(':');
        if (colon <= 0 || colon == id.length() - 1) {
            throw new IllegalArgumentException("not a namespace:name channel: " + id);
        }
        return new MinecraftChannelIdentifier(id);
    }

    @Override
    public String getId() {
        return id;
    }
}
