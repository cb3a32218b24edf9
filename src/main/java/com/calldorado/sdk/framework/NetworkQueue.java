/*
 * Keeps a shared static list of Runnable items tagged with an id, plus an atomic running flag that
 * gates both removal and processing. push adds at the head and enqueue at the tail, each under the
 * queue lock, and each calls QueueState.processQueue while running. pollFirst takes the head only
 * while running and otherwise returns null. pause clears the flag; resume sets it and triggers
 * processing.
 */
package com.calldorado.sdk.framework;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

class NetworkQueue {
	private static final String TAG = "TUNetworkQueue";
	private static AtomicBoolean running = new AtomicBoolean(true);
	private static final LinkedList<QueuedItem> queue = new LinkedList<>();

	static boolean isRunning() {
		return running.get();
	}

	static void setRunning(boolean b) {
		running.set(b);
	}

	static LinkedList<QueuedItem> getQueue() {
		return queue;
	}

	static QueuedItem pollFirst() {
		try {
			synchronized (queue) {
				if (!queue.isEmpty()) {
					if (running.get()) {
						// pop removes from the head, so a pushed item is taken before earlier
						// enqueued ones.
						return queue.pop();
					}
				}
			}
		} catch (Exception e) {
			LogManager.log(LogLevel.WARNING.code, TAG, "Error retrieve first element from queue:", e);
		}
		return null;
	}

	static void push(Runnable networkObject, String uuid) {
		synchronized (queue) {
			queue.push(new QueuedItem(networkObject, uuid));
			if (running.get()) {
				QueueState.processQueue();
			}
		}
	}

	static int size() {
		return queue.size();
	}

	static void enqueue(Runnable networkObject, String uuid) {
		synchronized (queue) {
			queue.add(new QueuedItem(networkObject, uuid));
			if (running.get()) {
				QueueState.processQueue();
			}
		}
	}

	protected static void clear() {
		synchronized (queue) {
			queue.clear();
		}
	}

	static void pause() {
		running.set(false);
	}

	protected static void resume() {
		running.set(true);
		QueueState.processQueue();
	}
}
