/*
 * Static factory methods each return an anonymous ArchUnit condition that inspects one class,
 * method or field and adds a violation event when a naming or signature convention is broken. A
 * check that passes adds no event. The class holds no state and cannot be instantiated.
 */
package com.belvolor.tool.gradle.javaapp.task.arch;

import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaField;
import com.tngtech.archunit.core.domain.JavaMethod;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.SimpleConditionEvent;

/**
 * Custom ArchUnit's {@link ArchCondition} implementations developed for various
 * belvoLor architecture conventions and invariants.
 */
class BelvolorArchConditions {

	/**
	 * Throws even when invoked reflectively, so the class serves only through its static
	 * factories.
	 */
	private BelvolorArchConditions() throws InstantiationException {
		throw new InstantiationException("This class is not meant for instantiation!");
	}

	/**
	 * Flags names where the given character is followed by an upper-case letter. With 'I',
	 * 'IService' is flagged, while 'Item' is not because its second letter is lower case.
	 */
	static ArchCondition<JavaClass> notBeAClassWithNamePrefixedWith(final char withChar) {
		return new ArchCondition<>("not be prefixed with '" + withChar + "'") {

			@Override
			public void check(final JavaClass type, final ConditionEvents events) {
				final String className = type.getSimpleName();

				// Names shorter than three characters are never checked, so 'IO' passes.
				if (className.length() >= 3) {
					final char firstCharacter = className.charAt(0);
					final char secondCharacter = className.charAt(1);
					final boolean violated = firstCharacter == withChar && Character.isUpperCase(secondCharacter);
					if (violated) {
						events.add(SimpleConditionEvent.violated(type,
								type.getName() + ": should not be prefixed with '" + withChar + "'"));
					}
				}
			}
		};
	}

	static ArchCondition<JavaClass> notBeInPackageWithUpperCaseCharactersInPackageName() {
		return new ArchCondition<>("package name contains UPPER-case characters") {

			@Override
			public void check(final JavaClass type, final ConditionEvents events) {
				final String packageName = type.getPackageName();

				// Scans every code point: 'com.example.myApp' fails on 'A', while an empty package
				// name has no characters and passes.
				final boolean containsUpperCase = packageName.codePoints()
						.anyMatch(Character::isUpperCase);

				if (containsUpperCase) {
					events.add(SimpleConditionEvent.violated(type,
							"Package name '" + packageName + "': should not contain UPPER-case characters."));
				}
			}
		};
	}

	static ArchCondition<JavaMethod> haveNotMoreThanNParameters(final int maxParameterCount) {
		return new ArchCondition<>("be a method with more than " + maxParameterCount + " parameters") {
			@Override
			public void check(final JavaMethod method, final ConditionEvents events) {
				// Counts raw parameter types. With a limit of 4, a four-parameter method passes
				// and a five-parameter method is reported.
				final int parameterCount = method.getRawParameterTypes()
						.size();
				if (parameterCount > maxParameterCount) {
					// The event is tied to the method's full name string rather than to the method
					// object.
					events.add(SimpleConditionEvent.violated(method.getFullName(),
							method.getFullName() + ": have more than " + maxParameterCount + " parameters"));
				}

			}
		};
	}

	static ArchCondition<JavaField> beAFieldWithNameInUpperCase() {
		return new ArchCondition<>("be in UpperCase ") {
			@Override
			public void check(final JavaField field, final ConditionEvents events) {

				// Fields whose type is an enum or an anonymous class are skipped before the name
				// is examined.
				final JavaClass fieldType = field.getRawType();
				// handle ignored field types
				if (fieldType.isEnum() || fieldType.isAnonymousClass()) {
					return;
				}

				final String fieldName = field.getName();

				// serialVersionUID and any name beginning with '$' are exempt.
				if ("serialVersionUID".equals(fieldName) || fieldName.startsWith("$")) {
					// Ignored field names
					return;
				}

				// Adapts the IntStream to an Iterable so the code points can be walked in a
				// for-each loop.
				final Iterable<Integer> codePoints = fieldName.codePoints()::iterator;
				for (final int codePoint : codePoints) {
					// Only letters count: 'MAX_SIZE_2' passes, while 'maxSize' fails at its first
					// letter.
					if (Character.isAlphabetic(codePoint) && !Character.isUpperCase(codePoint)) {
						events.add(SimpleConditionEvent.violated(field.getFullName(),
								"Static fields must have uppercase identifiers - class: " + field.getOwner()
										.getName()
										+ " - field name: " + field.getName()));
						// Stops at the first offending letter, so each field yields at most one
						// violation.
						break;
					}
				}
			}
		};
	}

}
