package com.ctrip.liblock.core.api.network;

/**
 * Callers treat code 200 as success and only then parse getBody.
 */
public interface LockApiResponse {
    /**
     * result code.
     */
    int getCode();

    /**
     * the result message.
     */
    String getValue();


    String getBody();
}
