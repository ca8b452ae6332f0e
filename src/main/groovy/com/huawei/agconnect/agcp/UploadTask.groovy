/*
 * Abstract Gradle task base that uploads build artifacts using settings from an
 * agconnect-services.json config file. The code that creates the task injects the project,
 * variant, optional app version and ConfigFile through setters. When the task runs, action()
 * parses the config file, copies its mappingValues into configValues, checks the required keys and
 * then calls the subclass's upload(). configValues stays null until action() runs, so subclasses
 * can rely on it only inside upload(). Every getter except getConfigFile is @Internal, so only the
 * config file counts for Gradle's up-to-date checks.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class UploadTask extends DefaultTask {
    private Project project

    private ApplicationVariant variant

    private String appVersion

    private ConfigFile configFile

    private Map<String, String> configValues

    @Override
    @Internal
    public Project getProject() {
        return project
    }

    @Internal
    public ApplicationVariant getVariant() {
        return variant
    }

    @Internal
    public String getAppVersion() {
        return appVersion
    }

    @Internal
    public Map<String, String> getConfigValues() {
        return configValues
    }

    @Internal
    public void setProject(Project project) {
        this.project = project
    }

    /**
     * Declared as an input file so that editing the JSON makes the task rerun.
     */
    @InputFile
    public File getConfigFile() {
        return configFile.getConfigFile()
    }

    public void setVariant(ApplicationVariant variant) {
        this.variant = variant
    }

    public void setConfigFile(ConfigFile configFile) {
        this.configFile = configFile
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion
    }

    @TaskAction
    public void action() {
        // process() must run first, because mappingValues is read from its result.
        configFile.process()
        this.configValues = configFile.mappingValues
        checkParam()
        upload()
    }

    public abstract void upload()

    /**
     * Throws on the first missing key, in order: gateway URL, app id, client id, client secret,
     * collector URL; only presence is checked, not whether the value is empty.
     */
    public void checkParam() {
        if (!this.configValues.containsKey(UploadKey.KEY_GW_URL)) {
            throw new GradleException(getErrorMsg("agcgw/url"))
        }

        if (!this.configValues.containsKey(UploadKey.KEY_APP_ID)) {
            throw new GradleException(getErrorMsg("client/appid"))
        }

        if (!this.configValues.containsKey(UploadKey.KEY_CLIENT_ID)) {
            throw new GradleException(getErrorMsg("client/client_id"))
        }

        if (!this.configValues.containsKey(UploadKey.KEY_CLIENT_SECRET)) {
            throw new GradleException(getErrorMsg("client/client_secret"))
        }

        if (!this.configValues.containsKey(UploadKey.KEY_COLLECTOR_URL)) {
            throw new GradleException(getErrorMsg("service/analytics/collector_url"))
        }
    }

    /**
     * For "client/appid" the message ends with "please make sure client/appid is in the file".
     */
    public static String getErrorMsg(String param) {
        return String.format("ERROR: Required parameters not found in agconnect-services.json file, " +
                "please make sure %s is in the file", param)
    }

    // An explicitly set app version wins over the variant's version name
    @Internal
    def getVersionName() {
        if (appVersion != null && appVersion != "") {
            return appVersion
        }
        // Falls back from the merged flavor to the variant's own name; with appVersion "" and a
        // flavor version of null, a variant version of "1.2" is returned.
        def versionName = variant.mergedFlavor.versionName
        if (versionName == null) {
            versionName = variant.versionName
        }
        // Failing the build here stops an upload with no version to file it under.
        if (versionName == null) {
            throw new GradleException("ERROR: versionName is null," +
                    " please set the versionName in gradle file or manifest file")
        }
        return versionName
    }
}
