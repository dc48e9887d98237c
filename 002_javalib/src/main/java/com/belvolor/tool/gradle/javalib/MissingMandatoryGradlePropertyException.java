/*
 * Unchecked exception ProjectUtil.requireProperty throws when a property is absent, null or of
 * another type.
 */
package com.belvolor.tool.gradle.javalib;

import javax.annotation.Nonnull;

class MissingMandatoryGradlePropertyException extends RuntimeException {
    private static final long serialVersionUID = -4485715846575240993L;

    MissingMandatoryGradlePropertyException(@Nonnull String message) {
        super(message);
    }
}
