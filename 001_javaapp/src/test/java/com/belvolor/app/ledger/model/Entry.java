/*
 * Immutable ledger entry with one amount; Jackson serializes its private field under the JSON key
 * "amount".
 */
package com.belvolor.app.ledger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class Entry {

	@JsonProperty("amount")
	private final long amount;

	public Entry(final long amount) {
		this.amount = amount;
	}

	public long getAmount() {
		return amount;
	}
}
