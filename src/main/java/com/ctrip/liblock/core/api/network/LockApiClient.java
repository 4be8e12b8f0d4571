package com.ctrip.liblock.core.api.network;

/**
 * 定义与服务端对接的接口。
 */
public interface LockApiClient {

    /**
     * 请求至服务器，获取蓝牙锁控制所需的密钥数据。
     * @param fromTimestamp 开始时间
     * @param toTimestamp   结束时间
     * @param type          1 表示缓存超时已失效，0表示在缓存有效期内。
     * @return 详见 LockNetworkClient
     */
    public LockApiResponse requestKeys(String fromTimestamp, String toTimestamp, int type);

}
