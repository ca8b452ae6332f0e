/*
 * Stand-in for the Android Gradle plugin's application variant: a plain class whose values a build
 * script sets, holding only the members this plugin reads.
 */
package com.android.build.gradle.api

import com.android.builder.model.ProductFlavor

class ApplicationVariant {
    String name
    String dirName
    String versionName
    String applicationId
    File mappingFile
    ProductFlavor mergedFlavor = new ProductFlavor()
}
