/*
 * Accepts a class exactly when its modifiers do not include ABSTRACT; the string passed to super
 * is the predicate's description in rule messages.
 */
package com.belvolor.tool.gradle.javaapp.task.arch.predicate;

import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaModifier;

public class NotAbstractClass
        extends DescribedPredicate<JavaClass> {

    public NotAbstractClass() {
        super("not abstract class");
    }

    @Override
    public boolean apply(JavaClass javaClass) {
        return !javaClass.getModifiers().contains(JavaModifier.ABSTRACT);
    }
}
