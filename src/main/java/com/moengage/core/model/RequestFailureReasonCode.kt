/*
 * Enumerates the categories a failed request can be attributed to.
 */
package com.moengage.core.model

enum class RequestFailureReasonCode {

    FEATURE_DISABLED,
    SDK_STATE,
    SERVER_ERROR,
    NETWORK_ERROR,
    PARSE_ERROR,
    UNKNOWN_ERROR
}
