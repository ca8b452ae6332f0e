/*
 * Stand-in for the crash symbol library's upload answer, which no registry here serves: the
 * gateway's result code and message, as read from its JSON answer.
 */
package com.huawei.agconnect.crash.symbol.lib.https

class UploadResponse {
    String resultCode
    String message
}
