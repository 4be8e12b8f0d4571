/*
 * Sends lock API calls over HTTP for one lock session. A caller builds an ApiRequest, and send
 * routes it to GET or POST by the verb in ApiRequest's table. Both paths sign the request with the
 * MD5 of the parameter values joined in key order, add the same headers, and run it on a fresh
 * DefaultHttpClient that is shut down afterwards. parseResponse turns the HTTP status and the JSON
 * result code into an ApiResponse. Network and parse failures come back as status -1, while an
 * unknown id or verb throws RuntimeException.
 */
package com.ctrip.liblock.core.impl.network;

import android.net.Uri;

import com.ctrip.util.HexEncoder;
import com.ctrip.liblock.core.api.gatt.LockDevice;
import com.ctrip.liblock.core.api.network.LockApiClient;
import com.ctrip.liblock.core.api.network.LockApiResponse;
import com.ctrip.liblock.core.impl.LockConnectionImpl;
import com.ctrip.liblock.core.manager.LockControllerManager;

import ctrip.foundation.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LockNetworkClient implements LockApiClient{
    /**
     * Supplies the current LockDevice, whose session key is sent as lockId.
     */
    private LockConnectionImpl lockSession;
    public LockNetworkClient(LockConnectionImpl lockSession){
        this.lockSession = lockSession;
    }

    @Override
    public LockApiResponse requestKeys(String checkIn, String checkOut, int keyType){
        LockDevice device = lockSession.getDevice();
        ApiRequest request = new ApiRequest();
        request.setApiId(4);
        request.addParam("lockId", device.getSessionKey());
        request.addParam("checkIn", checkIn);
        request.addParam("checkOut", checkOut);
        request.addParam("keyType", String.valueOf(keyType));
        request.addParam("appId", LockControllerManager.getInstance().getAppId());
        return send(request);
    }

    /**
     * A null or unknown verb falls to the else branch and throws, so bad ids fail before any
     * network call.
     */
    private LockApiResponse send(ApiRequest request) {
        String method = request.getMethod();
        LockApiResponse response;
        if ("post".equalsIgnoreCase(method)) {
            response = postRequest(request);
        } else if ("get".equalsIgnoreCase(method)) {
            response = getRequest(request);
        } else {
            throw new RuntimeException("method :" + method + ", is not support now");
        }
        return response;
    }

    private static void logDebug(Object content) {
        LogUtil.d("bs", "netlock:" + content);
    }

    /**
     * The form body and the signature both read the same sorted map, so their order matches.
     */
    public LockApiResponse postRequest(ApiRequest request) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String url = request.getUrl();
        HttpPost post = new HttpPost(url);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        Map<String, String> paramMap = request.getParams();
        for (Entry<String, String> entry : paramMap.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // the signature is the MD5 of all parameter values in key order
        StringBuilder signSource = new StringBuilder();
        for (Entry<String, String> entry : paramMap.entrySet()) {
            String value = entry.getValue();
            signSource.append(value);
        }
        String toSign = signSource.toString();
        String sign = md5(toSign);
        logDebug("post url" + url);
        logDebug("toSign:" + toSign);
        logDebug("sign" + sign);
        // If the form entity cannot be encoded, the exception is only printed, and the post is
        // still executed with no body and no headers.
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
            post.setEntity(entity);
            addHeaders(post, sign);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LockApiResponse response = execute(httpClient, post);
        logDebug("post response:" + response.toString());
        return response;
    }

    /**
     * Every request gets the signature plus the fixed headers. The token header is empty when the
     * manager has no app id provider.
     */
    private void addHeaders(HttpRequestBase request, String sign) {
        request.addHeader("appid", "123");
        request.addHeader("apikey", "123");
        request.addHeader("signature", sign);
        request.addHeader("Connection", "close");
        request.addHeader("token", LockControllerManager.getInstance().getAppIdProvider() != null ? LockControllerManager.getInstance().getAppIdProvider().getAppId(): "");
    }

    /**
     * The query string repeats the signing rule: values are URI-encoded for the URL, but the raw
     * values are signed. For example, {a:"x y"} gives "?a=x%20y" and signs md5("x y").
     */
    public LockApiResponse getRequest(ApiRequest request) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        StringBuilder url = new StringBuilder(request.getUrl());
        StringBuilder signSource = new StringBuilder();
        Map<String, String> params = request.getParams();
        // With no parameters, no "?" is added and the trim below is skipped.
        if (params.size() > 0)
            url.append("?");

        for (Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            url.append(key + "=" + Uri.encode(value));
            url.append("&");
            signSource.append(value);
        }

        if (params.size() > 0)
            url.setLength(url.length() - 1);

        logDebug("sign:"+signSource.toString());
        logDebug("bs get url:"+url.toString());

        String sign = md5(signSource.toString());
        logDebug("sign" + sign);
        HttpGet get = new HttpGet(url.toString());
        addHeaders(get, sign);
        LockApiResponse response = execute(httpClient, get);
        logDebug("get response:" + response.toString());
        return response;
    }


    /**
     * Bytes come from the platform default charset. If MD5 is unavailable, it returns "", and
     * requests are then sent with an empty signature.
     */
    private String md5(String s) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] source = s.getBytes();
            digest.update(source, 0, source.length);
            result = HexEncoder.encode(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only IOException becomes a status -1 response. Other exceptions still propagate after the
     * finally block.
     */
    private LockApiResponse execute(HttpClient httpClient, HttpRequestBase request) {
        ApiResponse response;
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            response = parseResponse(httpResponse);
        } catch (IOException e) {
            response = new ApiResponse();
            response.setStatus(-1);
            response.setErrorMessage(e.getMessage());
            LogUtil.d("bs", "netlock:exception:"+e.getMessage());
            e.printStackTrace();
        } finally {
            // Each client is single-use: it is shut down after every call, success or failure.
            httpClient.getConnectionManager().shutdown();
        }

        return response;
    }

    /**
     * A non-200 HTTP status is returned as is, with empty content and no message. For example,
     * body {"result":{"code":500},"message":"x"} gives status 500 and message "x".
     */
    private ApiResponse parseResponse(HttpResponse httpResponse) throws IOException {
        int code = httpResponse.getStatusLine().getStatusCode();
        ApiResponse response = new ApiResponse();
        response.setStatus(code);
        LogUtil.d("bs", "netlock:code:"+code);
        if (code == 200) {
            String data = null;
            try {
                data = EntityUtils.toString(httpResponse.getEntity());
                // Content is the body re-serialized as JSON. Non-JSON text leaves content "", and
                // the second parse below then sets status -1.
                response.setContent(new JSONObject(data).toString());
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so execute reports the failed read as status -1.
                throw e;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try{
                JSONObject result = new JSONObject(data);
                JSONObject resultCode = result.getJSONObject("result");
                // A missing code reads as 0 and, like 200, keeps the HTTP 200 status.
                int status = resultCode.optInt("code");
                if (status != 200 && status != 0){
                    response.setStatus(status);
                    response.setErrorMessage(result.optString("message"));
                }

            }catch (JSONException e) {
                e.printStackTrace();
                // Also reached when the body lacks a "result" object.
                response.setStatus(-1);
                response.setErrorMessage("data parse error");

            }
        }

        return response;
    }
}
