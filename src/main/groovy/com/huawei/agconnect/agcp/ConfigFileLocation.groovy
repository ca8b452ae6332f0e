/*
 * Lists the folders, relative to the project directory, where a variant's config file may be, most
 * specific first: the variant's own source folder, then the source folder of each name that its
 * folder name is made of, build type before flavor.
 */
package com.huawei.agconnect.agcp

class ConfigFileLocation {
    static List<String> getLocations(String dirName) {
        List<String> locations = ['src/' + dirName]
        dirName.split('/').reverse().each { locations.add('src/' + it) }
        return locations.unique()
    }
}
