/* Stand-in for the MoEngage SDK's data centre choice (not served). */
package com.moengage.core;

public enum DataCenter {
    DATA_CENTER_2
}
