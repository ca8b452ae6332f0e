package com.huawei.agconnect.agcp

import com.huawei.agconnect.crash.symbol.lib.https.UploadResponse
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger
import com.huawei.agconnect.crash.symbol.lib.utils.ZipUtils

import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile

class MappingTask extends UploadTask {
    private static final String MAPPING_ZIP_FILE = "mapping.zip"

    private File mappingZip

    public void setMappingZip(File mappingZip) {
        this.mappingZip = mappingZip
    }

    @OutputFile
    public File getMappingDir() {
        return mappingZip
    }

    /**
     * Marked optional so Gradle accepts a variant that reports no mapping file; upload() then logs
     * an error and returns.
     */
    @InputFile
    @Optional
    public File getMappingFile() {
        return variant.getMappingFile()
    }

    @Override
    public void upload() {
        def mapping = variant.getMappingFile()
        if (mapping == null || !mapping.exists()) {
            AGCLogger.error("ERROR: can not find mapping file")
            return
        }
        // The archive path comes from the mapping file's own directory; for release/mapping.txt it
        // becomes release/mapping.zip.
        File mappingFileZip = new File(mapping.getParent(), MAPPING_ZIP_FILE)
        ZipUtils.zip(mapping, mappingFileZip)
        // ZipUtils.zip returns nothing here, so whether the archive exists is the only success
        // check.
        if (!mappingFileZip.exists()) {
            AGCLogger.error("ERROR: can not find mapping zip file")
            return
        }
        AGCLogger.info("Zip mapping file success")
        AGCLogger.info("Upload...")
        String clientToken = UploadBackend.getClientToken(configValues)
        if (clientToken == null) {
            AGCLogger.error("ERROR:Can not get client token, " +
                    "please make sure network can access to AGC Gateway")
            return
        }
        UploadResponse response = UploadBackend.uploadMapping(configValues, versionName, clientToken, mappingFileZip)
        // Success needs a non-null response whose result code equals the string "0"; anything else
        // is logged as a failure.
        if (response != null && "0" == response.getResultCode()) {
            String message = String.format("Upload mapping file success, " +
                            "appVersion is %s, " +
                            "appid is %s, " +
                            "variantName is %s",
                    versionName, configValues.get(UploadKey.KEY_APP_ID), variant.name)
            AGCLogger.info(message)
        } else {
            AGCLogger.error("Upload mapping file failed")
        }
    }
}
