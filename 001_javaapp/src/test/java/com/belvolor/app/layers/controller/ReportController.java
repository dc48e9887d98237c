/*
 * Controller that reads a count straight from a repository with no service in between, which the
 * layered-architecture check rejects.
 */
package com.belvolor.app.layers.controller;

import com.belvolor.app.layers.repository.ReportRepository;

class ReportController {

	int count(final ReportRepository repository) {
		return repository.count();
	}
}
