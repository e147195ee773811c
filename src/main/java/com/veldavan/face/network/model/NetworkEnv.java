package com.veldavan.face.network.model;

/**
 * Where the SDK's cloud service is and the key pair that signs its requests.
 */
public class NetworkEnv {
    public String safHost;
    public String appKey;
    public String appSecret;
}
