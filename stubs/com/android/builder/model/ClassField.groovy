/*
 * Stand-in for the Android Gradle plugin's build config field: a type, a name and a value.
 */
package com.android.builder.model

class ClassField {
    String type
    String name
    String value
}
