/*
 * Holds the plugin version string logged by Environment.print.
 */
package com.huawei.agconnect.agcp

/**
 * 当前版本插件的版本
 */
class Constant {
    public static final String AGCP_VERSION = "1.9.1.301"
}
