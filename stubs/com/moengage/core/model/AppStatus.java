/* Stand-in for the MoEngage SDK's install/update status (not served). */
package com.moengage.core.model;

public enum AppStatus {
    INSTALL,
    UPDATE
}
