/*
 * REST controller that answers GET /entries/total with the sum from the Entries service. The
 * controller depends only on the service interface and never on a repository.
 */
package com.belvolor.app.ledger.controller;

import com.belvolor.app.ledger.service.Entries;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
class EntryController {

	private final Entries entries;

	EntryController(final Entries entries) {
		this.entries = entries;
	}

	@GetMapping("/entries/total")
	long total() {
		return entries.total();
	}
}
