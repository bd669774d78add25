/*
 * Limits how many HttpConnection runnables run at once: push queues a connection and starts the
 * oldest waiting one while fewer than MAX_CONNECTIONS are active, and didComplete frees a slot and
 * starts the next. A slot is freed only through didComplete.
 */
package de.belvatro.image.HttpConnection;

import java.util.ArrayList;

/**
 * Runs the queued connections, each on its own thread, at most MAX_CONNECTIONS at a time.
 */
public class ConnectionManager {
	public static final int MAX_CONNECTIONS = 5;
	private static ConnectionManager instance = null;

	private final ArrayList<HttpConnection> active = new ArrayList<HttpConnection>();
	private final ArrayList<HttpConnection> queue = new ArrayList<HttpConnection>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(final HttpConnection connection) {
		queue.add(connection);
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	public synchronized void didComplete(final HttpConnection connection) {
		active.remove(connection);
		startNext();
	}

	/**
	 * Called only from the synchronized methods, so both lists change under the instance lock; the
	 * queue is served first in, first out.
	 */
	private void startNext() {
		if (!queue.isEmpty()) {
			HttpConnection next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
