/*
 * Keeps recent log messages in an eleven-slot array that append overwrites in a circle. count acts
 * as the index of the oldest slot to read and lastWriteIndex as the newest written; getEntries
 * reads from one to the other, wrapping past the end, and then clears the buffer.
 */
package com.calldorado.sdk.framework;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *
 * Fixed-size ring buffer holding the most recent log messages.
 */

 class LogRingBuffer {

	private int writeIndex = 0;
	private int lastWriteIndex = 0;
	private int count = 0;
	private boolean wrapped = false;
	private boolean empty = true;
	/**
	 * With LAST_INDEX 10, the read start moves up by one per write once the write index passes 9.
	 */
	private final static int CAPACITY = 11;
	private final static int LAST_INDEX = CAPACITY - 1;
	private String[] buffer;

	protected LogRingBuffer() {
		writeIndex = 0;
		count = 0;
		lastWriteIndex = 0;
		buffer = new String[CAPACITY];

	}

    /**
     * Example: after eleven appends the write index returns to 0 with wrapped set, count is 1 and
     * lastWriteIndex is 10; the next append moves count to 2.
     */
    private void advance() {
        lastWriteIndex = writeIndex;
        if (wrapped) {
            wrapped = false;
            count++;
        } else if (count <= writeIndex) {
            if (writeIndex + 1 - LAST_INDEX >= 0) {
                count = writeIndex + 1 - LAST_INDEX;
            }
        } else {
            count = writeIndex + 1 + CAPACITY - LAST_INDEX;
        }
        // The read start wraps to slot 0 past the end of the array.
        if (count == CAPACITY) {
            count = 0;
        }
        if (writeIndex == LAST_INDEX) {
            writeIndex = 0;
            wrapped = true;
        } else {
            writeIndex++;
        }
    }

    protected void append(String msg) {
		buffer[writeIndex] = msg;
		empty = false;
		advance();
	}

	protected void clear() {
		writeIndex = 0;
		lastWriteIndex = 0;
		count = 0;
		wrapped = false;
		// Only indices and flags are reset; old strings stay in the array until overwritten.
		empty = true;
	}

	protected boolean isEmpty() {
		return empty;
	}

	protected List<String> getEntries() {
        List<String> entries = new ArrayList<>();
        if (isEmpty()) {
            return entries;
        }
        // A start below the newest slot reads straight through; a start above it reads to the end
        // and wraps to slot 0.
        if (count < lastWriteIndex) {
            for (int i = count; i < lastWriteIndex + 1; i++) {
                entries.add(buffer[i]);
            }
        } else if (count > lastWriteIndex) {
            for (int i = count; i < CAPACITY; i++) {
                entries.add(buffer[i]);
            }
            for (int i = 0; i < lastWriteIndex + 1; i++) {
                entries.add(buffer[i]);
            }
        } else if (count == 0 && lastWriteIndex == 0) {
            entries.add(buffer[0]);
        }
        // Reading drains the buffer, so each message is returned at most once.
        clear();
        return entries;
    }
}
