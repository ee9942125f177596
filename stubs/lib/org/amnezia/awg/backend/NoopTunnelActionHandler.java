/*
 * Stand-in for AmneziaWG's tunnel library (not served): takes no action when a tunnel changes.
 */
package org.amnezia.awg.backend;

public final class NoopTunnelActionHandler {
}
