/*
 * Prefixes the given name with a fixed greeting: greet("World") gives "Hello, World", and a null
 * name gives "Hello, null".
 */
package com.belvolor.app.shop.service;

public final class Greeter {

    private static final String GREETING = "Hello, ";

    public String greet(final String name) {
        return GREETING + name;
    }
}
