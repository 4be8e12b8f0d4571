/*
 * Returns a new LockConnectionImpl on each getConnection call, through one shared factory
 * instance.
 */
package com.ctrip.liblock.core.manager;

import com.ctrip.liblock.core.api.LockConnection;
import com.ctrip.liblock.core.impl.LockConnectionImpl;

/**
 * Makes the LockConnection that LockControllerManager keeps.
 */
public class LockConnectionFactory {
    private static final LockConnectionFactory instance = new LockConnectionFactory();

    public static LockConnectionFactory getInstance() {
        return instance;
    }

    public LockConnection getConnection() {
        return new LockConnectionImpl();
    }
}
