/*
 * Read-only view of a command outcome: a status, a code and a string value.
 */
package com.ctrip.liblock.core.api;

public interface CommandResult {

    /**
     * command status
     */
    public int getStatus();

    /**
     * command code
     */
    public int getCode();

    public String getValue();
}
