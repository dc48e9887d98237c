/*
 * Unchecked exception raised when a required project property is absent, null or of the wrong
 * type.
 */
package com.belvolor.tool.gradle.javaapp;

import javax.annotation.Nonnull;

class MissingMandatoryGradlePropertyException extends RuntimeException {

	private static final long serialVersionUID = -8096060458672850251L;

	MissingMandatoryGradlePropertyException(@Nonnull final String message) {
		super(message);
	}
}
