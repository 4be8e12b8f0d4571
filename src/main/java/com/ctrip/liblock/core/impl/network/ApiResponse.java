/*
 * Carries the outcome of one API call: a status code, an optional error message and the JSON body
 * text.
 */
package com.ctrip.liblock.core.impl.network;

import com.ctrip.liblock.core.api.network.LockApiResponse;

public class ApiResponse implements LockApiResponse {
    /**
     * Holds the HTTP status, a nonzero non-200 code from the server's JSON result, or -1 on
     * network or parse failure.
     */
    private int status;
    private String errorMessage;
    /**
     * Starts empty, so getBody returns "" when nothing was parsed.
     */
    private String content = "";

    @Override
    public int getCode() {
        return status;
    }

    @Override
    public String getValue() {
        // Exposes the error message under the interface's value accessor.
        return errorMessage;
    }

    @Override
    public String getBody() {
        return content;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        String baseString = "";
        baseString += "status : " + status;
        baseString += "\nerrorMessage:" + errorMessage;
        baseString += "\ncontent:" + content + "\n";
        return baseString;
    }
}
