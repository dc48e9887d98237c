/*
 * Matches an annotation only when it is Spring's @Transactional and its propagation attribute is
 * the enum constant MANDATORY. Each check that fails returns false at once.
 */
package com.belvolor.tool.gradle.javaapp.task.arch.predicate;

import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.base.Optional;
import com.tngtech.archunit.core.domain.JavaAnnotation;
import com.tngtech.archunit.core.domain.JavaEnumConstant;

public class AnnotatatedWithTransactionalWithPropagationEqualsToMandatory
        extends DescribedPredicate<JavaAnnotation<?>> {

    public AnnotatatedWithTransactionalWithPropagationEqualsToMandatory() {
        super("not annotated with @Transactional(propagation = MANDATORY)");
    }

    @Override
    public boolean apply(JavaAnnotation<?> input) {

        if (!input.getRawType().getFullName().equals("org.springframework.transaction.annotation.Transactional")) {
            return false;
        }
        Optional<Object> attributeValueOptional = input.get("propagation");
        if (!attributeValueOptional.isPresent()) {
            return false;
        }
        Object attributeValue = attributeValueOptional.get();
        // getClass().equals demands the exact class JavaEnumConstant rather than a subtype, so any
        // other value, such as a string, yields false.
        if (!attributeValue.getClass().equals(JavaEnumConstant.class)) {
            return false;
        }
        // Compares the constant's simple name, so propagation = REQUIRED or any other constant
        // gives false.
        return "MANDATORY".equals(JavaEnumConstant.class.cast(attributeValue).name());
    }
}
