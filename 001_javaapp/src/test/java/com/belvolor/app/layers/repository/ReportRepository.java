/*
 * Repository that ReportController calls without a service in between; count always returns zero.
 */
package com.belvolor.app.layers.repository;

public class ReportRepository {

	public int count() {
		return 0;
	}
}
