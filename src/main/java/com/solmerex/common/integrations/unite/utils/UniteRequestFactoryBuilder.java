/*
 * Builds an OkHttp3ClientHttpRequestFactory with connect, read and write timeouts taken from
 * static fields that every builder shares. Each builder creates one factory in its constructor,
 * and build() copies the current static values onto that factory and returns it. The static
 * setters therefore take effect on the next build() call of any builder.
 */
package com.solmerex.common.integrations.unite.utils;

import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;

public class UniteRequestFactoryBuilder {

    /**
     * Timeouts are in milliseconds, so the default 30000 is 30 seconds; being static, a change
     * here applies to every builder.
     */
    private static int connectionTimeout = 30000;
    private static int readTimeout = 30000;
    private static int writeTimeout = 30000;

    private final OkHttp3ClientHttpRequestFactory okHttp3ClientHttpRequestFactory;

    public UniteRequestFactoryBuilder() {
        this.okHttp3ClientHttpRequestFactory = new OkHttp3ClientHttpRequestFactory();
    }

    /**
     * Reads the static timeouts at call time, so a later setter call leaves a returned factory
     * unchanged until build() runs again; repeated calls return the same factory object.
     */
    public OkHttp3ClientHttpRequestFactory build() {
    	okHttp3ClientHttpRequestFactory.setConnectTimeout(
                connectionTimeout
        );

        okHttp3ClientHttpRequestFactory.setReadTimeout(
                readTimeout
        );

        okHttp3ClientHttpRequestFactory.setWriteTimeout(
                writeTimeout
        );

        return okHttp3ClientHttpRequestFactory;
    }

    public static int getConnectionTimeout() {
        return connectionTimeout;
    }

    public static void setConnectionTimeout(int connectionTimeout) {
    	UniteRequestFactoryBuilder.connectionTimeout = connectionTimeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    public static void setReadTimeout(int readTimeout) {
    	UniteRequestFactoryBuilder.readTimeout = readTimeout;
    }

    public static int getWriteTimeout() {
        return writeTimeout;
    }

    public static void setWriteTimeout(int writeTimeout) {
    	UniteRequestFactoryBuilder.writeTimeout = writeTimeout;
    }

}
