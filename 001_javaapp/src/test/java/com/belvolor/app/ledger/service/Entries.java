/*
 * Service contract through which EntryController gets the ledger total without depending on
 * LedgerService.
 */
package com.belvolor.app.ledger.service;

public interface Entries {

	long total();
}
