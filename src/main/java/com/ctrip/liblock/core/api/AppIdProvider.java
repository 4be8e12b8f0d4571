/*
 * Declares one getter that supplies an application id string.
 */
package com.ctrip.liblock.core.api;

public interface AppIdProvider {
    public String getAppId();

}
