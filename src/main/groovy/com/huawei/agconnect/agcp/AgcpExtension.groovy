/*
 * The AGCP Extension ("agcp { }" in a build script): what the upload tasks read.
 */
package com.huawei.agconnect.agcp

class AgcpExtension {
    String debugSoDirectory
    String ndkDirectory
    String appVersion
}
