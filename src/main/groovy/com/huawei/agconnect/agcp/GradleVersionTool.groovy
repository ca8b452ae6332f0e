/*
 * Provides version helpers: a numeric comparison of version strings split on dots or underscores,
 * and a lookup of the Android Gradle plugin version declared on the buildscript classpath.
 */
package com.huawei.agconnect.agcp

import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency

class GradleVersionTool {
    // compares two version strings segment by segment; returns 1, 0 or -1
    static int compareVersion(String versionStr1, String versionStr2) {
        if (versionStr1.equals(versionStr2)) {
            return 0
        }
        String[] versionSplit1 = versionStr1.split("[._]")
        String[] versionSplit2 = versionStr2.split("[._]")
        int minLength = Math.min(versionSplit1.length, versionSplit2.length)
        long diff = 0
        int idx = 0
        // Skips equal leading segments; for example, 4.1.2 against 4.1.0 stops at index 2 with
        // diff 2, giving 1.
        while (idx < minLength
                && (diff = Long.parseLong(versionSplit1[idx]) - Long.parseLong(versionSplit2[idx])) == 0) {
            idx++
        }
        // When the shared prefix is equal, any remaining nonzero segment makes that version
        // greater, so 3.5 equals 3.5.0 but is less than 3.5.1.
        if (diff == 0) {
            for (int i = idx; i < versionSplit1.length; i++) {
                if (Long.parseLong(versionSplit1[i]) > 0) {
                    return 1
                }
            }
            for (int i = idx; i < versionSplit2.length; i++) {
                if (Long.parseLong(versionSplit2[i]) > 0) {
                    return -1
                }
            }
            return 0
        } else {
            return diff > 0 ? 1 : -1
        }
    }
    //获取到gradle版本号
    static String getGradlePluginVersion(Project project) {
        String version
        // Returns the version of the first com.android.tools.build:gradle dependency, or null when
        // none is declared.
        project.buildscript.getConfigurations().getByName("classpath").getDependencies().find{ Dependency dep ->
            if (dep.group == "com.android.tools.build" &&
                    dep.name == "gradle") {
                version = dep.version
                return true
            }
            return null
        }
        return version
    }
}
