/*
 * Stand-in for the crash symbol library's command line arguments, which no registry here serves:
 * -i <debug .so folder> -o <output folder> -ndk <NDK folder>.
 */
package com.huawei.agconnect.crash.symbol.lib

class SymbolCLIArgs {
    String inputPath
    String outputPath
    String ndkPath

    // False on an unknown flag or a flag without its value.
    boolean processArgs(String[] args) {
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length || args[i + 1] == null) {
                return false
            }
            switch (args[i]) {
                case '-i': inputPath = args[i + 1]; break
                case '-o': outputPath = args[i + 1]; break
                case '-ndk': ndkPath = args[i + 1]; break
                default: return false
            }
        }
        return true
    }

    // False when the input folder or the NDK folder does not exist.
    boolean checkParse() {
        return inputPath != null && new File(inputPath).isDirectory() &&
                ndkPath != null && new File(ndkPath).isDirectory()
    }
}
