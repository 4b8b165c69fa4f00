package com.renralia.watch.common;

/**
 * The app's servers.
 */
public class ServerConfig {
    /**
     * The search server: the QA endpoint is https://HOST/search/qa/, beside the onebox
     * /search/pc and /search/detail of the same host.
     */
    public static final String HOST = "m.onebox.example";
}
