/*
 * Stand-in for the Android Gradle plugin's merged product flavor: only its version name is read.
 */
package com.android.builder.model

class ProductFlavor {
    String versionName
}
