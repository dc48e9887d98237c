/*
 * Unchecked exception raised when the running Gradle version differs from the pinned one.
 */
package com.belvolor.tool.gradle.javaapp;

import javax.annotation.Nonnull;

class NonConventionalGradleVersionException extends RuntimeException {

	private static final long serialVersionUID = 455355714327485106L;

	NonConventionalGradleVersionException(@Nonnull final String message) {
		super(message);
	}

}
