/*
 * Stand-in for the freefair Lombok Gradle plugin, whose Maven Central releases need Gradle 7.
 * Written from the belvoLor plugins' calls alone: applying it registers the LombokExtension.
 */
package io.freefair.gradle.plugins.lombok;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class LombokPlugin implements Plugin<Project> {

    @Override
    public void apply(final Project project) {
        project.getExtensions().create("lombok", LombokExtension.class);
    }
}
