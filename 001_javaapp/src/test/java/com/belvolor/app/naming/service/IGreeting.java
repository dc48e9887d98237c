/*
 * Interface whose name has an "I" prefix, which the Hungarian-notation naming check reports.
 */
package com.belvolor.app.naming.service;

public interface IGreeting {

	String greet();
}
