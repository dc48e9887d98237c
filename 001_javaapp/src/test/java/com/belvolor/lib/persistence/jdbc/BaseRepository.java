package com.belvolor.lib.persistence.jdbc;

/**
 * Test data: the base class that the conventions require of every @Repository class. The samples
 * extend it; it is not copied into a checked project's classes.
 */
public abstract class BaseRepository {
}
