/*
 * Mutable holder behind CommandResult, filled in by fetchKeys, openSync and parseResponse in
 * LockConnectionImpl.
 */
package com.ctrip.liblock.core.impl;

import com.ctrip.liblock.core.api.CommandResult;

class CommandResultImpl implements CommandResult {


    private String value;
    private int code;
    private int status;

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Kept only for toString and never exposed by a getter.
     */
    private Object payload;

    @Override
    public String toString() {
        // Code 0 with payload "abc" prints "<0>abc"; with no payload set it prints "<0>null".
        return "<" + code + ">" + payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
