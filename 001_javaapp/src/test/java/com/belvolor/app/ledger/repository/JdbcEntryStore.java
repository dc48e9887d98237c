/*
 * Repository that extends BaseRepository and returns a single entry of amount 1. findAll uses
 * MANDATORY propagation, so under Spring it runs only inside a transaction that a caller has
 * already opened, such as LedgerService's.
 */
package com.belvolor.app.ledger.repository;

import com.belvolor.app.ledger.model.Entry;
import com.belvolor.lib.persistence.jdbc.BaseRepository;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
class JdbcEntryStore extends BaseRepository implements EntryStore {

	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	public List<Entry> findAll() {
		return List.of(new Entry(1));
	}
}
