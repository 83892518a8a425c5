/*
 * Distinguishes data obtained from a cache from data obtained over the network.
 */
package com.moengage.core.model

enum class DataSource {
    CACHE,
    NETWORK
}
