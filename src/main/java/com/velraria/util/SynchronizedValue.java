/*
 * Holds one value behind a read-write lock, so any number of threads can read it at once while
 * setValue waits for readers to finish and keeps them out while it writes.
 */
package com.velraria.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SynchronizedValue<T> {

	private T value;
	
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public SynchronizedValue(T value) {
		this.value = value;
	}

	public T getValue() {
		lock.readLock().lock();
		T ret = value;
		lock.readLock().unlock();
		return ret;
	}
	
	public void setValue(T value) {
		lock.writeLock().lock();
		this.value = value;
		lock.writeLock().unlock();
	}

}
