/*
 * Parses agconnect-services.json with gson and keeps every leaf value keyed by its path, such as
 * "client/appid"; arrays give their elements' indexes as path segments.
 */
package com.huawei.agconnect.agcp

import com.android.builder.model.ClassField
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Parsing again adds to the values already kept, and a path that recurs overwrites the earlier
 * value.
 */
class ConfigParser {
    private JsonElement rootJsonElement

    /**
     * A LinkedHashMap keeps the file's key order, so getMappingValues and getValues list entries
     * as they appear in the JSON; keys are kept without a leading slash.
     */
    private Map<String, String> mappingValues = new LinkedHashMap<>()

    void parse(File file, String pkgName) {
        rootJsonElement = file.withReader('UTF-8') { JsonParser.parseReader(it) }
        if (!rootJsonElement.isJsonObject()) {
            throw new IllegalArgumentException(file.getName() + ' does not hold a JSON object')
        }
        // The walk starts at '' and each object key adds "/key", so {"client":{"appid":"100"}}
        // reaches "/client/appid", kept as "client/appid".
        collect('', rootJsonElement)
    }

    private void collect(String path, JsonElement element) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().each { collect(path + '/' + it.key, it.value) }
        } else if (element.isJsonArray()) {
            // Array elements take their index as the segment: {"a":["x","y"]} gives "a/0" and
            // "a/1".
            element.getAsJsonArray().eachWithIndex { JsonElement item, int i -> collect(path + '/' + i, item) }
        } else if (element.isJsonPrimitive()) {
            // JSON null is not a primitive, so null values are skipped; numbers and booleans are
            // kept as their text.
            mappingValues.put(path.substring(1), element.getAsString())
        }
    }

    JsonElement getRootJsonElement() {
        return rootJsonElement
    }

    // path such as "/client/package_name"; null when absent
    String getValue(String path) {
        // "/client/appid" and "client/appid" find the same entry.
        return mappingValues.get(path.startsWith('/') ? path.substring(1) : path)
    }

    Map<String, String> getMappingValues() {
        return mappingValues
    }

    Map<String, ClassField> getValues() {
        return mappingValues.collectEntries { key, value ->
            [(key): new ClassField(type: 'String', name: key, value: value)]
        } as Map<String, ClassField>
    }
}
