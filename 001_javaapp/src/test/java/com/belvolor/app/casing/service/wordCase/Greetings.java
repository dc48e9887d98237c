/*
 * Interface in a package whose name has an upper-case letter, which the package-casing convention
 * check rejects.
 */
package com.belvolor.app.casing.service.wordCase;

public interface Greetings {

	String greet();
}
