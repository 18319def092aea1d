/*
 * Supplies process-wide, increasing request codes from one shared atomic counter.
 */
package com.mivorio.dev769632.app969551;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them replace each other.
 */
public final class RequestCodeGenerator {

	/**
	 * Starts at 0, so the first code is 1; the count starts again with each new process.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	/**
	 * A new code on each call, one more than the last, from any thread.
	 */
	public static int next() {
		return lastCode.incrementAndGet();
	}
}
