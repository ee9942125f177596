/*
 * Wraps the byedpi CLI argument list and refuses to construct with an empty one.
 */
package io.github.syvavik.libbyedpi

/**
 * Configuration for byedpi runtime.
 *
 * Pass the full CLI arguments list; it must not be empty.
 */
data class ByeDpiConfig(
    val args: List<String>,
) {
    init {
        // An empty list throws IllegalArgumentException here.
        require(args.isNotEmpty()) { "ByeDpiConfig.args must not be empty" }
    }
}
