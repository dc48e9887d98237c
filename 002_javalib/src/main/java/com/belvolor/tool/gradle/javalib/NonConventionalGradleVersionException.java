/*
 * Unchecked exception the plugin throws on apply when Gradle's version differs from the pinned
 * one.
 */
package com.belvolor.tool.gradle.javalib;

import javax.annotation.Nonnull;

class NonConventionalGradleVersionException extends RuntimeException {
    private static final long serialVersionUID = -1093004590037709119L;

    NonConventionalGradleVersionException(@Nonnull String message) {
        super(message);
    }
}
