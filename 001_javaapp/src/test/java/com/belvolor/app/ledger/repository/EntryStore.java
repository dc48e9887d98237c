/*
 * Read contract for ledger entries, implemented by JdbcEntryStore and used by LedgerService.
 */
package com.belvolor.app.ledger.repository;

import com.belvolor.app.ledger.model.Entry;

import java.util.List;

public interface EntryStore {

	List<Entry> findAll();
}
