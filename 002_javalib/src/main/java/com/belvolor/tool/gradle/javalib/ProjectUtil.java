/*
 * Reads required project properties with three checks in order: present, not null, expected type.
 * Each failure throws MissingMandatoryGradlePropertyException whose message names the property and
 * appends the caller's error message.
 */
package com.belvolor.tool.gradle.javalib;

import org.gradle.api.Project;

public class ProjectUtil {
    static String requireProperty(final Project project, final String propertyName, final String errorMessage) {
        // Fixes the type to String, so a property set to a non-string object fails the type check.
        return requireProperty(project, propertyName, String.class, errorMessage);
    }

    static <T> T requireProperty(final Project project, final String propertyName, final Class<T> propertyType, final String errorMessage) {
        // hasProperty comes first so an absent property gets the "Missing property" message rather
        // than the null message.
        if (!project.hasProperty(propertyName)) {
            throw new MissingMandatoryGradlePropertyException(
                    "!!! Missing property: '" + propertyName + "'! " + errorMessage + " !!!"
            );
        }

        final Object propertyValue = project.getProperties().get(propertyName);

        if (propertyValue == null) {
            throw new MissingMandatoryGradlePropertyException(
                    "!!! Should not be null: '" + propertyName + "'! " + errorMessage + " !!!"
            );
        }

        // isInstance also accepts subclasses, and a passing value is returned through cast with no
        // conversion, so a String "5" is never turned into a number.
        if (!propertyType.isInstance(propertyValue)) {
            throw new MissingMandatoryGradlePropertyException(
                    "!!! Property '" + propertyName + "' must have type of '"
                            + propertyType
                            + "', not '"
                            + propertyValue.getClass() + "'! "
                            + errorMessage
                            + " !!!"
            );
        }

        return propertyType.cast(propertyValue);
    }
}
