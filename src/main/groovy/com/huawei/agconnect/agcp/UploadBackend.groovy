/*
 * Client of the AppGallery Connect gateway at the config's agcgw/url. Every request is a POST
 * answered with JSON holding a resultCode ("0" on success) and a message:
 * - /agcp/token with the JSON body {"client_id", "client_secret"} answers a "token";
 * - /agcp/upload/mapping and /agcp/upload/symbol with the query appId, versionName and fileName,
 *   the header "Authorization: Bearer <token>" and the zip as body.
 */
package com.huawei.agconnect.agcp

import com.google.gson.Gson
import com.huawei.agconnect.crash.symbol.lib.https.UploadResponse
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger

class UploadBackend {
    private static final String TOKEN_PATH = '/agcp/token'
    private static final String UPLOAD_PATH = '/agcp/upload/'
    private static final int TIMEOUT_MILLIS = 30000

    static String getClientToken(Map<String, String> configValues) {
        String body = new Gson().toJson([client_id    : configValues.get(UploadKey.KEY_CLIENT_ID),
                                         client_secret: configValues.get(UploadKey.KEY_CLIENT_SECRET)])
        Map answer = post(configValues, TOKEN_PATH, [:], 'application/json', body.getBytes('UTF-8'), Map)
        if (answer == null || '0' != answer.resultCode || answer.token == null) {
            AGCLogger.error('get client token failed: ' + answer?.message)
            return null
        }
        return answer.token
    }

    static UploadResponse uploadMapping(Map<String, String> configValues, String versionName, String clientToken, File zip) {
        return upload(configValues, 'mapping', versionName, clientToken, zip)
    }

    static UploadResponse uploadSymbol(Map<String, String> configValues, String versionName, String clientToken, File zip) {
        return upload(configValues, 'symbol', versionName, clientToken, zip)
    }

    private static UploadResponse upload(Map<String, String> configValues, String kind, String versionName,
                                         String clientToken, File zip) {
        String query = [appId: configValues.get(UploadKey.KEY_APP_ID), versionName: versionName, fileName: zip.getName()]
                .collect { key, value -> key + '=' + URLEncoder.encode(value, 'UTF-8') }.join('&')
        return post(configValues, UPLOAD_PATH + kind + '?' + query, [Authorization: 'Bearer ' + clientToken],
                'application/zip', zip.bytes, UploadResponse)
    }

    // The gateway's JSON answer as answerType, or null when the request fails.
    private static <T> T post(Map<String, String> configValues, String path, Map<String, String> headers,
                              String contentType, byte[] body, Class<T> answerType) {
        try {
            String url = configValues.get(UploadKey.KEY_GW_URL).replaceAll('/+$', '') + path
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection()
            connection.setRequestMethod('POST')
            connection.setConnectTimeout(TIMEOUT_MILLIS)
            connection.setReadTimeout(TIMEOUT_MILLIS)
            connection.setDoOutput(true)
            connection.setRequestProperty('Content-Type', contentType)
            headers.each { key, value -> connection.setRequestProperty(key, value) }
            connection.getOutputStream().withCloseable { it.write(body) }
            InputStream answer = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()
            return answer.withReader('UTF-8') { new Gson().fromJson(it, answerType) }
        } catch (Exception e) {
            AGCLogger.error('request to the AGC Gateway failed: ' + e)
            return null
        }
    }
}
