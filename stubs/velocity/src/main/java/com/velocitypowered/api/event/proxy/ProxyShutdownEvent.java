// Stand-in of Velocity's API: fired when the proxy stops.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
