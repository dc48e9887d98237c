/*
 * Repository whose record method uses plain @Transactional instead of MANDATORY propagation, which
 * the transaction convention check reports.
 */
package com.belvolor.app.tx.repository;

import com.belvolor.lib.persistence.jdbc.BaseRepository;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
class AuditStore extends BaseRepository {

	@Transactional
	public void record() {
	}
}
