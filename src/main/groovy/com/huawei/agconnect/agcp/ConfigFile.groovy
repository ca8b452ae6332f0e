/*
 * Finds the agconnect-services.json file for one application variant, parses it, and exposes what
 * the parser extracted. The constructor checks the variant's candidate locations in order and
 * keeps the first existing file. Otherwise it falls back to the project directory, and if that
 * file is missing too, usePlugin becomes false. The parsed maps, root JSON and package name stay
 * null until process() runs. setPkgName must be called before process() for the parser to receive
 * a package name.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import com.android.builder.model.ClassField
import com.google.gson.JsonElement
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger
import org.gradle.api.GradleException
import org.gradle.api.Project

class ConfigFile {

    private static final String CONFIG_FILE_NAME = "agconnect-services.json"

    // package string
    private String pkgName

    // file/package string/map value, as in the config file.
    private String pkgNameJson
    private Map<String, ClassField> configValues
    private Map<String, String> mappingValues

    static private final String PACKAGE_NAME_PATH = "/client/package_name"

    // polling locations where the config file may possibly be
    private File configFile
    private JsonElement configJson

    private boolean usePlugin = true

    ConfigFile(Project project, ApplicationVariant variant) {
        // 获取文件地址
        def locations = ConfigFileLocation.getLocations(variant.getDirName())
        def paths = System.lineSeparator()
        // The first location holding a regular file wins; later locations are not checked.
        for (String location : locations) {
            File configFile = project.file(location + "/" + CONFIG_FILE_NAME)
            paths += configFile.getPath() + System.lineSeparator()
            if (configFile.isFile()) {
                this.configFile = configFile
                break
            }
        }

        // The loop variable shadows the field, so this only tests whether the loop assigned a
        // file.
        if (configFile == null || !configFile.isFile()) {
            configFile = new File(project.getProjectDir(), CONFIG_FILE_NAME)
        }

        // The fallback path is kept even when it is absent; only usePlugin records that no file
        // was found.
        if (!configFile.exists()) {
            usePlugin = false
            AGCLogger.info("there's no config file")
        } else {
            AGCLogger.info("Using the AGConnect-Config file: " + configFile)
        }
    }

    Map<String, ClassField> getConfigValues() {
        return configValues
    }

    Map<String, String> getMappingValues() {
        return mappingValues
    }

    boolean getUsePlugin() {
        return usePlugin
    }

    File getConfigFile() {
        return configFile
    }

    JsonElement getConfigJson() {
        return configJson
    }

    String getPkgNameInJson() {
        return pkgNameJson
    }

    void setPkgName(String pkgName) {
        this.pkgName = pkgName
    }

    void process() {
        //convert to json
        ConfigParser parser
        try {
            parser = new ConfigParser()
            parser.parse(configFile, pkgName)
        } catch (Exception e) {
            // Any parsing error aborts the build, carrying the parser's message.
            throw new GradleException("ERROR: Failed to parse the AGConnect-Config file as JSON: " + e.getMessage())
        }
        configValues = parser.getValues()
        mappingValues = parser.getMappingValues()
        configJson = parser.getRootJsonElement()
        pkgNameJson = parser.getValue(PACKAGE_NAME_PATH)
    }

}
