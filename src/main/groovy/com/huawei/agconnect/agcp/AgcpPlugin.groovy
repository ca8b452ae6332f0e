/*
 * The plugin's start: creates the AGCP Extension, logs the build environment once per project and,
 * for each application variant with an agconnect-services.json, registers its mapping and symbol
 * upload tasks. The tasks read the extension when they are configured, after the build script ran.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Plugin
import org.gradle.api.Project

class AgcpPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        AgcpExtension extension = project.extensions.create('agcp', AgcpExtension)
        Environment.print(project.getName().hashCode(), project.gradle.gradleVersion,
                GradleVersionTool.getGradlePluginVersion(project))
        project.android.applicationVariants.all { ApplicationVariant variant ->
            ConfigFile configFile = new ConfigFile(project, variant)
            configFile.setPkgName(variant.getApplicationId())
            if (!configFile.getUsePlugin()) {
                return
            }
            String name = variant.getName().capitalize()
            project.tasks.register('upload' + name + 'Mapping', MappingTask) { MappingTask task ->
                setUp(task, project, variant, configFile, extension)
                File mappingDir = variant.getMappingFile()?.getParentFile() ?: project.buildDir
                task.setMappingZip(new File(mappingDir, 'mapping.zip'))
            }
            project.tasks.register('upload' + name + 'Symbol', SymbolTask) { SymbolTask task ->
                setUp(task, project, variant, configFile, extension)
                task.setDebugSoDirectory(extension.debugSoDirectory)
                task.setNdkDirectory(extension.ndkDirectory)
            }
        }
    }

    private static void setUp(UploadTask task, Project project, ApplicationVariant variant, ConfigFile configFile,
                              AgcpExtension extension) {
        task.setProject(project)
        task.setVariant(variant)
        task.setConfigFile(configFile)
        task.setAppVersion(extension.appVersion)
    }
}
