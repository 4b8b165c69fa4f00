/*
 * Background thread that feeds audio from an InputStream into an AudioRecognizer in 640-byte
 * frames. run starts the recognizer and feeds frames until the stream ends, a frame comes up
 * short, or a stop is requested. It then closes the stream and either stops the recognizer or,
 * after cancel, releases it. finished becomes true at the end of that cleanup.
 */
package com.renralia.speech.audio;

import com.renralia.speech.AudioRecognizer;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.SpeechConfig;

import java.io.IOException;
import java.io.InputStream;

public class RecognizerThread extends Thread {
	private static final String logTag = SpeechConfig.LOG_TAG_PREFIX + RecognizerThread.class.getName();
	private AudioRecognizer recognizer;
	private boolean stopRequested = false;
	private InputStream audioStream;
	private boolean cancelled;
	private boolean finished = false;

	public RecognizerThread(AudioRecognizer recognizer, InputStream audioStream) {
		this.recognizer = recognizer;
		this.audioStream = audioStream;
		if (this.recognizer == null || this.audioStream == null) {
			throw new RuntimeException("Recognizer or Callback or ShortInputStream is not available!");
		}
	}

	private byte[] readFrame() throws IOException {
		int nShortRead = 0;
		byte[] buffer = new byte[640];
		while (nShortRead < buffer.length) {
			int nRead = audioStream.read(buffer, nShortRead, buffer.length - nShortRead);
			if (nRead <= 0) {
				break;
			}
			nShortRead += nRead;
		}
		// Only whole 640-byte frames are fed. A partial tail returns null, which ends the loop.
		if (nShortRead == buffer.length) {
            return buffer;
        }
        return null;
	}

	@Override
	public void run() {
		try {
			recognizer.start();
			Logger.debug(logTag, "mRecognizer.started");
			while (!stopRequested) {
				byte[] frame = readFrame();
				if (frame == null || frame.length == 0)
					break;
				recognizer.feedAudio(frame);
			}
		} catch (IOException e) {
			throw new RuntimeException(logTag + " Failed to read new audio data! " + e.toString());
		} finally {
			if (audioStream != null)
				try {
					audioStream.close();
				} catch (IOException e) {
					throw new RuntimeException(logTag + " Failed to close input stream! " + e.toString());
				}
			// After cancel the recognizer is released. A normal end or stopListening calls stop
			// instead.
			if (cancelled) {
				Logger.debug(logTag, "mRecognizer.cancel()");
				recognizer.release();
			} else {
				Logger.debug(logTag, "mRecognizer.stopAndWaitForResult()");
				recognizer.stop();
			}
			finished = true;
		}
	}

	public void stopListening() {
		Logger.debug(logTag, "stopListening()");
		// The interrupt wakes a source blocked in BlockingQueueInputStream's queue.take, which
		// then returns what it has.
		interrupt();
		stopRequested = true;
	}

	public void cancel() {
		Logger.debug(logTag, "cancel()");
		// This flag is what makes run's cleanup call release instead of stop.
		cancelled = true;
		stopRequested = true;
		interrupt();
	}

	public boolean isFinished() {
		return finished;
	}
}
