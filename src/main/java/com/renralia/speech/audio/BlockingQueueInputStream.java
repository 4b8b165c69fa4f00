/*
 * Makes a queue of 16-bit sample chunks readable as a byte InputStream, so stream readers such as
 * RecognizerThread can consume audio produced elsewhere. read turns the requested byte count into
 * a sample count. readShorts blocks on the queue until it has that many samples, and any surplus
 * from the last chunk is kept in leftover for the next call.
 */
package com.renralia.speech.audio;

import android.util.Log;

import com.renralia.speech.util.ByteUtils;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;

public class BlockingQueueInputStream extends InputStream {
	private static final String logTag = BlockingQueueInputStream.class.getName();
	private BlockingQueue<short[]> queue = null;
	/**
	 * Samples taken from the queue but not yet returned. The next readShorts always uses these
	 * first.
	 */
	private short[] leftover = null;

	public BlockingQueueInputStream(BlockingQueue<short[]> queue) {
		this.queue = queue;
		if (this.queue == null)
			throw new RuntimeException("You are trying to initialize BlockingQueueInputStream with a null blocking queue");
	}

	@Override
	public int read() {
		throw new UnsupportedOperationException("Single-byte read not supported");
	}

	@Override
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int o, int l) {
		// Two bytes make one sample, so an odd byte count cannot be served.
		if (l % 2 != 0) {
			throw new RuntimeException("Odd-bytes read is not supported in BlockingQueueInputStream");
		}
		short[] shorts = new short[l / 2];
		int nShortsRead = readShorts(shorts, 0, shorts.length);
		short[] trimmed = shorts;
		if (nShortsRead < shorts.length) {
			trimmed = new short[nShortsRead];
			System.arraycopy(shorts, 0, trimmed, 0, trimmed.length);
		}
		byte[] bytes = ByteUtils.shortsToBytes(trimmed);
		System.arraycopy(bytes, 0, b, o, bytes.length);
		// Can be less than l after an interrupt, and is 0 rather than -1 when nothing was read.
		return bytes.length;
	}

	public int readShorts(short[] output, int offset, int length) {
		int nRead = 0;

		// Example: with 500 leftover samples and length 320, this returns 320 now and keeps 180.
		if (leftover != null && (leftover.length > length)) { //leftover is enough.
			System.arraycopy(leftover, 0, output, offset, length);
			short[] newLeftOver = new short[leftover.length - length];
			System.arraycopy(leftover, length, newLeftOver, 0, newLeftOver.length);
			leftover = newLeftOver;
			nRead = length;
			return nRead;
		}
		if (leftover != null && (leftover.length <= length)) { //copy leftover first. 
			System.arraycopy(leftover, 0, output, offset, leftover.length);
			nRead += leftover.length;
			leftover = null;
		}
		while (nRead < length) {
			try {
				short[] next = queue.take();
                if (next.length + nRead > length) {
                    // Example: with nRead 100, length 320 and a 300-sample chunk, overLength is
                    // 80. The first 220 samples go to output and the last 80 become leftover.
                    int overLength = next.length + nRead - length;
                    leftover = new short[overLength];
                    System.arraycopy(next, next.length - leftover.length, leftover, 0, leftover.length);
                    System.arraycopy(next, 0, output, offset + nRead, next.length - leftover.length);
                    return length;
                } else {
                    System.arraycopy(next, 0, output, offset + nRead, next.length);
                    nRead += next.length;
                }
			} catch (InterruptedException e) {
				Log.d(logTag, e.toString());
				break;
			}
		}

		return nRead;
	}

}
