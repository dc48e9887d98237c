/*
 * Stand-in for the freefair Lombok Gradle plugin's extension: only the lombok.config entries
 * that the belvoLor plugins put into it.
 */
package io.freefair.gradle.plugins.lombok;

import java.util.LinkedHashMap;
import java.util.Map;

public class LombokExtension {

    private final Map<String, String> config = new LinkedHashMap<>();

    public Map<String, String> getConfig() {
        return config;
    }
}
