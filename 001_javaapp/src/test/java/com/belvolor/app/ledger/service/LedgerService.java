/*
 * Service that sums the amounts of every entry the store returns. It reaches entries only through
 * the EntryStore interface.
 */
package com.belvolor.app.ledger.service;

import com.belvolor.app.ledger.model.Entry;
import com.belvolor.app.ledger.repository.EntryStore;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class LedgerService implements Entries {

	private final EntryStore store;

	LedgerService(final EntryStore store) {
		this.store = store;
	}

	/**
	 * This read-only transaction is the one the store's MANDATORY propagation needs. With the
	 * store's single entry of 1, total returns 1; an empty list gives 0, and long addition wraps
	 * silently on overflow.
	 */
	@Override
	@Transactional(readOnly = true)
	public long total() {
		long total = 0;
		for (final Entry entry : store.findAll()) {
			total += entry.getAmount();
		}
		return total;
	}
}
