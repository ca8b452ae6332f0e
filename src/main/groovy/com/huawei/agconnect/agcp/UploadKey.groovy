/*
 * The keys, as paths in agconnect-services.json, that the upload tasks read from its values.
 */
package com.huawei.agconnect.agcp

class UploadKey {
    public static final String KEY_GW_URL = 'agcgw/url'
    public static final String KEY_APP_ID = 'client/appid'
    public static final String KEY_CLIENT_ID = 'client/client_id'
    public static final String KEY_CLIENT_SECRET = 'client/client_secret'
    public static final String KEY_COLLECTOR_URL = 'service/analytics/collector_url'
}
