/*
 * Hands out increasing ints from one shared atomic counter, so calls from any thread get different
 * values, starting at 1.
 */
package com.dev.app.nabil.cha3il;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ within a run, so PendingIntents do not stand in for each other */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
