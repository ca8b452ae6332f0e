/*
 * Turns native debug libraries into symbol text files, packs them into zips and uploads each zip
 * for the current variant. upload builds the CLI arguments through createSymbolArgs, which also
 * empties or creates the per-variant output folder and resolves the NDK path. The symbol library
 * then writes .txt files into that folder, zipSymbol bundles them, and the zips are sent one at a
 * time. A client token is kept in a field between uploads.
 */
package com.huawei.agconnect.agcp

import com.huawei.agconnect.crash.symbol.lib.SymbolCLIArgs
import com.huawei.agconnect.crash.symbol.lib.https.UploadResponse
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger
import com.huawei.agconnect.crash.symbol.lib.utils.ZipUtils
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional

class SymbolTask extends UploadTask {
    /**
     * Batch size for zipSymbol, so 120 text files become zips of 50, 50 and 20 files.
     */
    private static final int MAX_SYMBOL_COUNT = 50
    private static final String SYMBOL_OUT_PATH = '/agcp/symbol/'

    @Input
    @Optional
    String debugSoDirectory
    @Input
    @Optional
    String ndkDirectory

    /**
     * Fetched only after zips exist, and reused by later upload calls on the same task instance.
     */
    private String clientToken

    @Override
    void upload() {
        String[] symbolArgs = createSymbolArgs()
        SymbolCLIArgs symbolArgInstance = new SymbolCLIArgs()
        // Parse and check failures only log and return, so the build goes on without an upload.
        if (!symbolArgInstance.processArgs(symbolArgs)) {
            AGCLogger.error('symbol CLI parse args error')
            return
        }
        if (!symbolArgInstance.checkParse()) {
            AGCLogger.error('symbol CLI check input error')
            return
        }
        AGCLogger.info('generating symbol files...')
        com.huawei.agconnect.crash.symbol.lib.Process.process(symbolArgInstance)
        // Index 3 holds the output folder given after '-o' by createSymbolArgs. The zips are
        // written into that same folder.
        List symbolFiles = zipSymbol(symbolArgs[3])
        if (symbolFiles == null || symbolFiles.size() == 0) {
            AGCLogger.info('can not find symbol file')
            return
        }
        AGCLogger.info('Zip symbol files success')
        AGCLogger.info('Upload...')
        if (clientToken == null) {
            clientToken = UploadBackend.getClientToken(configValues)
        }
        if (clientToken == null) {
            AGCLogger.error('ERROR:Can not get client token, ' +
                'please make sure network can access to AGC Gateway')
            return
        }
        int uploadCount = 0
        for (File symbolFile in symbolFiles) {
            UploadResponse uploadResponse = UploadBackend.uploadSymbol(configValues,
                versionName,
                clientToken,
                symbolFile)
            // Only a result code of the string '0' counts as success. A null response or any other
            // code ends the loop, so the remaining zips are not sent.
            if (uploadResponse != null && '0' == uploadResponse.getResultCode()) {
                uploadCount++
            } else {
                break
            }
        }
        // Success is logged only when every zip was accepted, so a partial upload is reported as a
        // failure.
        if (uploadCount == symbolFiles.size()) {
            AGCLogger.info(String.format('Upload symbol file success, ' + 'appVersion is %s, ' + 'appid is %s, ' +
                'variantName is %s',
                versionName, configValues.get(UploadKey.KEY_APP_ID), variant.name))
        } else {
            AGCLogger.error('Upload symbol file failed')
        }
    }

    /**
     * Zips the symbol .txt files of a folder in batches of MAX_SYMBOL_COUNT files.
     * @param symbolPath folder holding the symbol .txt files, the zips are written there too
     * @return the zip files, or null if the folder or its symbol files are missing
     */
    static List<File> zipSymbol(String symbolPath) {
        List<File> symbolZipList = new ArrayList<File>()
        File symbolDir = new File(symbolPath)
        if (!symbolDir.exists()) {
            return null
        }
        File[] symbolTxtFiles = symbolDir.listFiles(new FilenameFilter() {

            @Override
            boolean accept(File dir, String name) {
                return name.endsWith('.txt')
            }
        })
        if (symbolTxtFiles == null || symbolTxtFiles.size() <= 0) {
            return null
        }
        List<File> symbolTxtFileList = Arrays.asList(symbolTxtFiles)
        // Index of the last batch. For example, 120 files give 2, and the loop below runs for
        // indexes 0 to 2, which makes three batches; 100 files give two batches.
        int zipNum = (symbolTxtFiles.length - 1) / MAX_SYMBOL_COUNT
        for (int index = 0; index <= zipNum; index++) {
            int fromIndex = index * MAX_SYMBOL_COUNT
            int toIndex = fromIndex + MAX_SYMBOL_COUNT
            // Clamps the last batch to the list end, so with 120 files the third batch covers
            // indexes 100 to 120.
            toIndex = (toIndex > symbolTxtFileList.size()) ? symbolTxtFileList.size() : toIndex
            def symbolZipName = "symbol_${index + 1}.zip"
            def copySymbolFileList = symbolTxtFileList.subList(fromIndex, toIndex)
            File zipFile = ZipUtils.zipFile(copySymbolFileList, symbolPath, symbolZipName)
            // A zip that ZipUtils did not produce is left out of the result without any error.
            if (zipFile != null && zipFile.exists()) {
                symbolZipList.add(zipFile)
            }
        }
        return symbolZipList
    }

    String[] createSymbolArgs() {
        String[] symbolArgs = new String[6]
        symbolArgs[0] = '-i'
        symbolArgs[1] = debugSoDirectory
        symbolArgs[2] = '-o'
        // Output goes to buildDir/agcp/symbol/<variant name>, which gives each variant its own
        // folder.
        File symbolDir = new File(project.buildDir, SYMBOL_OUT_PATH + variant.name)
        // Clears .txt and .zip files left from an earlier run so that stale symbols are not zipped
        // and uploaded again.
        createAndClean(symbolDir)
        symbolArgs[3] = symbolDir.getAbsolutePath()
        symbolArgs[4] = '-ndk'
        symbolArgs[5] = getNdkDir()
        return symbolArgs
    }

    private def getNdkDir() {
        // An explicitly set ndkDirectory takes precedence. Otherwise, the value read from
        // local.properties is stored in the field, so later calls skip the file.
        if (ndkDirectory != null && !ndkDirectory.isEmpty()) {
            return ndkDirectory
        }
        Properties properties = new Properties()
        try {
            project.rootProject.file('local.properties').withDataInputStream { properties.load(it) }
            ndkDirectory = properties.getProperty('ndk.dir', null)
        } catch (Exception e) {
            // Read errors are only logged here. The null check below turns a missing value into a
            // GradleException that fails the build.
            AGCLogger.error('get ndk.dir in local.properties error')
        }
        if (ndkDirectory == null) {
            throw new GradleException('ndk.dir not found, ' +
                'please set ndkDirectory in AGCP Extension ' +
                'or set ndk.dir in local.properties file')
        }
        return ndkDirectory
    }

    /**
     * Deletes only .txt and .zip entries and leaves other files in place. A missing folder is
     * created together with its parent folders.
     */
    static void createAndClean(File file) {
        if (file.exists()) {
            File[] symbolFiles = file.listFiles(new FilenameFilter() {
                @Override
                boolean accept(File dir, String name) {
                    if (name.endsWith('.txt') || name.endsWith('.zip')) {
                        return true
                    }
                    return false
                }
            })
            if (symbolFiles != null && symbolFiles.size() > 0) {
                for (File symbolFile in symbolFiles) {
                    symbolFile.delete()
                }
            }
        } else {
            file.mkdirs()
        }
    }
}
