/*
 * Base addresses as constants: one pair for the API, one for app pages and one for resources, each
 * with a production form and a development or test form.
 */
package com.caldanex.scanner.config;

public interface Api {

    public static final String API_URL = "https://api.master.service.example/";
    public static final String DEV_API_URL = "http://dev.api.scan-android.devhost.example/";

    public static final String APP_URL = "https://app.service.example/";
    public static final String DEV_APP_URL = "http://dev.app.service.example/";

    public static final String RESOURCE_URL = "https://an.res.service.example/online/";
    public static final String TEST_RESOURCE_URL = "http://an.res.service.example/test/";
}
