/*
 * Maps numeric API ids to server paths and HTTP verbs, and collects one request's id and
 * parameters for LockNetworkClient to turn into a signed call. The two static tables share the ids
 * 1 to 13, and a request only works when its id appears in both. Parameters are kept in a TreeMap,
 * so they come out sorted by key, and that order fixes the order of values in the signature.
 */
package com.ctrip.liblock.core.impl.network;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ApiRequest {

    /**
     * Public and mutable, so any code can add or replace routes, and ApiRequest picks up the
     * change at once.
     */
    public static final HashMap<Integer, String> apiPaths = new HashMap<Integer, String>();
    static {
        apiPaths.put(1, "/registerlock");
        apiPaths.put(2, "/activelock");
        apiPaths.put(4, "/getlockkey");
        apiPaths.put(5,"/postlocklog");
        apiPaths.put(6,"/getlocklog");
        apiPaths.put(3, "/getalllock");
        apiPaths.put(7,"/resetlock");
        //get admin key
        apiPaths.put(8,"/getlockadminKey");
        //set admin key
        apiPaths.put(9,"/editlockadminkey");
        //reset admin key
        apiPaths.put(10,"/activeadminkey");
        //send key
        apiPaths.put(11,"/lock/sendkey");
        //request temp key
        apiPaths.put(12,"/gettmplockkey");
        // login
        apiPaths.put(13,"/login");
    }

    public static final HashMap<Integer, String> apiMethods = new HashMap<Integer, String>();
    static {
        apiMethods.put(1, "post");
        apiMethods.put(2, "post");
        apiMethods.put(4, "get");
        apiMethods.put(5,"post");
        apiMethods.put(6,"post");
        apiMethods.put(3, "get");
        apiMethods.put(7,"post");
        apiMethods.put(8,"get");
        apiMethods.put(9,"post");
        apiMethods.put(10,"post");
        apiMethods.put(11,"post");
        apiMethods.put(12,"get");
        apiMethods.put(13,"post");
    }

    private int apiId;
    /**
     * TreeMap keeps parameters sorted by key in case-sensitive natural String order. A repeated
     * key replaces the earlier value, and a null key throws.
     */
    private Map<String, String> params = new TreeMap<String, String>();

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void setApiId(int apiId) {
        this.apiId = apiId;
    }

    /**
     * An id missing from apiPaths throws here rather than building a bad URL. The base comes from
     * the system property lock.server.url, with a fixed default when it is unset, so for example
     * id 4 gives that base plus "/getlockkey".
     */
    public String getUrl() {
        String path = null;
        if (apiPaths.containsKey(apiId)) {
            path = apiPaths.get(apiId);
        }

        if (path == null) {
            throw new RuntimeException("Unknow api id:" + apiId);
        }

        return System.getProperty("lock.server.url", "http://203.0.113.10")+path;
    }

    /**
     * Returns null for an unknown id, which makes LockNetworkClient.send throw.
     */
    public String getMethod() {
        return apiMethods.get(apiId);
    }

    public Map<String, String> getParams() {
        return params;
    }

}
