/*
 * Stand-in for the Android Gradle plugin (the host of this plugin), which no registry here serves.
 * It only creates the "android" extension whose live set of application variants the build script
 * fills; nothing else of the Android plugin is rebuilt.
 */
package com.android.build.gradle

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.DomainObjectSet
import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('android', AppExtension, project.objects.domainObjectSet(ApplicationVariant))
    }

    static class AppExtension {
        final DomainObjectSet<ApplicationVariant> applicationVariants

        AppExtension(DomainObjectSet<ApplicationVariant> applicationVariants) {
            this.applicationVariants = applicationVariants
        }
    }
}
