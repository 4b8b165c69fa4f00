/*
 * Sends outgoing data messages over the connected channel as fixed-size pieces, favouring small
 * messages. submitRequest splits ordinary requests at once, while set-asset requests with a file
 * are parked in pendingRequests and later split by the poller thread. handleRequest puts each
 * request's pieces, plus any file pieces, into one of four bounded queues picked by total size.
 * The writer's run loop drains the lowest-index non-empty queue first and sends each piece. When a
 * request's last piece goes out, it tells the listeners and disconnects the channel. It pauses
 * between pieces of the largest tier, wakes on notifyAll on lock, and otherwise rechecks every ten
 * seconds.
 */
package com.renralia.android.transport;

import android.util.SparseArray;

import com.google.protobuf.nano.MessageNano;
import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.channel.ChannelManager;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.MessagePiece;
import com.renralia.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MultiQueueWriter extends Thread {
	private static MultiQueueWriter sInstance;

	/**
	 * Keyed by size index 0 to 3 and filled lazily by getQueueForSize. A lower index holds smaller
	 * messages and is drained first.
	 */
	private SparseArray<LinkedBlockingQueue<MessagePieceWrapper>> queues = new SparseArray();

	/**
	 * Set-asset requests with a file, waiting for the poller thread.
	 */
	private BlockingQueue<DataMessage> pendingRequests = new LinkedBlockingQueue();

	private RequestPollerThread requestPoller = new RequestPollerThread();

	private final Lock lock = new ReentrantLock();

	/**
	 * Upper bounds in bytes of the first three tiers: up to 16384 goes to 0, up to 262144 to 1, up
	 * to 1048576 to 2, and anything larger to 3.
	 */
	private static final long[] queueThresholds = { 16384L, 262144L, 1048576L };
	private boolean stopped = false;
	/**
	 * Asset ids whose file is being streamed into a queue right now, so submitRequest can drop a
	 * second request for the same asset.
	 */
	private Set<String> sendingAssetIds = new HashSet();
	private PieceListener[] listeners;

	/**
	 * Creation also starts the request poller and registers AssetTransport as the only listener.
	 * The writer's own loop runs only after start() is called on the returned thread.
	 */
	public static MultiQueueWriter getInstance() {
		if (sInstance == null) {
			synchronized (MultiQueueWriter.class) {
				if (sInstance == null) {
					sInstance = new MultiQueueWriter();
					sInstance.requestPoller.start();
					sInstance.listeners = new PieceListener[1];
					sInstance.listeners[0] = AssetTransport.getInstance();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Both loops check stopped. The interrupt breaks the writer out of its wait or sleep, and the
	 * poller leaves after its current poll of up to ten seconds.
	 */
	public static void shutdown() {
		sInstance.stopped = true;
		sInstance.interrupt();
		sInstance = null;
	}

	public void run() {
		while (!this.stopped)
			try {
				// Queues of smaller messages are polled first.
				MessagePieceWrapper wrapper = null;
				// Scans indices 0 through 3 and stops at the first piece found. When all four
				// queues are empty, i ends as -1.
				int i = 0;
				while (true) {
					if (i > queueThresholds.length) {
						i = -1;
						break;
					}
					LinkedBlockingQueue queue = (LinkedBlockingQueue) this.queues
							.get(i);
					if (queue != null) {
						wrapper = (MessagePieceWrapper) queue.poll();
					}
					if (wrapper != null) {
						break;
					}
					i++;
				}
				if (wrapper != null) {
					if (Logger.isEnabled()) {
						Logger.debug("MultiQueueWriter",
								new StringBuilder().append("Logging sending message piece: ")
										.append(wrapper.piece.getPieceType()).append(" ")
										.append(wrapper.piece.getIndex()).append("/")
										.append(wrapper.piece.getTotal())
										.append(", queue ")
										.append(wrapper.piece.getQueueId()).toString());
					}
					// The piece is serialized and sent once. A send that returns false is not
					// retried.
					sendPayload(MessageNano.toByteArray(wrapper.piece));
					// Example: index 2 of total 3 is the last piece. Set-request message pieces
					// are type 0, so only the last file piece, type 1, can complete a set request.
					boolean requestComplete = wrapper.isLastPiece();
					if ((wrapper.type == MessagePieceWrapper.RequestType.SetRequest)
							&& (wrapper.piece.getPieceType() != 1)) {
						requestComplete = false;
					}
					if (requestComplete) {
						if (this.listeners != null)
							for (PieceListener listener : this.listeners){
								listener.onPieceDispatched(wrapper.type,
										wrapper.requestId);
							}
						// Disconnects the channel manager once a whole request has gone out.
						flush();
					}
					
					// Pieces of the largest messages are throttled.
					if (i == queueThresholds.length)
						try {
							// Example: a 2097152-byte message makes 128 tier-3 pieces, which take
							// at least 25.6 seconds of pauses.
							Thread.sleep(200L);
						} catch (InterruptedException piece1) {
						}
				} else {
					try {
						synchronized (this.lock) {
							// Waits until a producer calls notifyAll on the same lock or ten
							// seconds pass, then rescans.
							this.lock.wait(10000L);
						}
					} catch (InterruptedException piece1) {
					}
				}
			} catch (Throwable ex) {
				// Any failure is logged and the loop goes on, so one bad piece does not end the
				// writer.
				Logger.debug("MultiQueueWriter", "write message pieces failed.", ex);
			}
	}

	/**
	 * Splits the request into pieces and puts them into the queue chosen by
	 * its size; a set-asset request also streams its file.
	 */
	private boolean handleRequest(DataMessage request) {
		Logger.debug("MultiQueueWriter", "handleRequest()");
		MessagePieceWrapper.RequestType type = MessagePieceWrapper.RequestType.Other;

		String reqId = null;
		boolean sendOk = true;

		// A request that carries both kinds is typed by the set-asset part, because it is checked
		// second. Other requests keep a null id.
		if (request.fetchAssetRequest != null) {
			type = MessagePieceWrapper.RequestType.FetchRequest;
			reqId = request.fetchAssetRequest.getAssetId();
		}
		if (request.setAssetRequest != null) {
			type = MessagePieceWrapper.RequestType.SetRequest;
			reqId = request.setAssetRequest.getAssetId();
		}
		byte[] payload;
		long totalSize;
		LinkedBlockingQueue<com.renralia.android.transport.MultiQueueWriter.MessagePieceWrapper> queue;
		Collection<MessagePiece> pieces;
		if (request.setAssetRequest != null) {
			if (request.setAssetRequest.isFileAsset()) {
				File file = new File(request.setAssetRequest.getFilePath());
				// Tells the reader that file pieces follow the message pieces.
				request.attachment = new DataMessage.Attachment();

				payload = MessageNano.toByteArray(request);
				// The queue tier follows message size plus file size, so both kinds of piece share
				// one queue id. Example: a 500-byte message and a 100000-byte file give 100500,
				// which is tier 1; the file becomes (100000-1)/16384+1 = 7 pieces.
				totalSize = file.length() + payload.length;

				queue = getQueueForSize(totalSize);
				pieces = splitIntoPieces(payload, indexForSize(totalSize));

				if (file.exists()) {
					// Holding the queue monitor keeps other producers on this tier from
					// interleaving pieces with this request. A queue holds at most 30 pieces, so
					// put blocks while the writer drains it, and this thread waits through the
					// whole transfer.
					synchronized (queue) {
						FileInputStream in = null;
						try {
							// The id is added before the first put and removed in finally, so it
							// covers the whole streaming time.
							this.sendingAssetIds.add(reqId);

							for (MessagePiece piece : pieces) {
								queue.put(new MessagePieceWrapper(type, reqId,
										piece));
							}

							in = new FileInputStream(file);
							Iterator<MessagePiece> iter = streamPieces(
									in,
									(int) file.length(), indexForSize(totalSize));

							while (iter.hasNext()) {
								queue.put(new MessagePieceWrapper(type, reqId,
										iter
												.next()));
								// Wakes the writer after each file piece. The message pieces put
								// above get no wake-up of their own.
								synchronized (this.lock) {
									this.lock.notifyAll();
								}
							}

						} catch (Exception ex) {
							Logger.debug("MultiQueueWriter",
									"fail to send the set asset request", ex);

							sendOk = false;
						} finally {
							this.sendingAssetIds.remove(reqId);
							if (in != null) {
								try {
									in.close();
								} catch (IOException ignored) {
								}
							}
						}
					}
				} else {
					// A missing file, or a set-asset request without a file, gives false with
					// nothing queued.
					sendOk = false;
				}
			} else {
				sendOk = false;
			}
		} else {
			payload = MessageNano.toByteArray(request);
			queue = getQueueForSize(payload.length);
			pieces = splitIntoPieces(payload, indexForSize(payload.length));

			synchronized (queue) {
				Logger.debug("MultiQueueWriter",
						"put total " + pieces.size() + " piece into queue "
								+ indexForSize(payload.length) + " start.");
				// A failed put drops that piece without changing the returned result.
				for (MessagePiece piece : pieces) {
					try {
						queue.put(new MessagePieceWrapper(type, reqId, piece));
					} catch (Exception ignored) {
					}
				}
				Logger.debug("MultiQueueWriter",
						"put total " + pieces.size() + " piece into queue "
								+ indexForSize(payload.length) + " finished.");
			}
			// One wake-up, sent after all pieces are queued.
			synchronized (this.lock) {
				this.lock.notifyAll();
				sendOk = true;
			}
		}
		return sendOk;
	}

	/**
	 * Set-asset requests with a file are queued for the poller thread, skipping
	 * duplicates; other requests are split right away. Returns false when no
	 * channel is connected or a set-asset request has no file to send.
	 */
	public boolean submitRequest(DataMessage request) {
		if ((ChannelHandler.getInstance() != null)
				&& (ChannelHandler.getInstance().getChannelManager()
						.isAnyConnected())) {
			// Other requests are split on the caller's thread, and handleRequest refuses a
			// set-asset request without a file. Set-asset requests with a file are handled
			// later by the poller, so true means queued, not sent.
			if (request.setAssetRequest == null || !request.setAssetRequest.isFileAsset()) {
				return handleRequest(request);
			}
			Logger.debug(
					"MultiQueueWriter",
					new StringBuilder().append(this.pendingRequests.size())
							.append(" setAssetRequests in queue now. Now is sending ")
							.append(this.sendingAssetIds).toString());
			// A request whose asset is being streamed, or is already waiting, is dropped but still
			// answered with true.
			if (!this.sendingAssetIds.contains(request.setAssetRequest.getAssetId())) {
				for (DataMessage t : this.pendingRequests) {
					if (t.setAssetRequest == null) {
						continue;
					}
					Logger.debug("MultiQueueWriter",
							new StringBuilder().append("Request queue asset id: ")
									.append(t.setAssetRequest.getAssetId()).toString());
					if (t.setAssetRequest.getAssetId().equals(request.setAssetRequest.getAssetId())) {
						Logger.warn("MultiQueueWriter",
								new StringBuilder()
										.append("Duplicate asset request ")
										.append(request.setAssetRequest.getAssetId()).append(", cancel it.")
										.toString());
						return true;
					}
				}
				// The queue was created without a bound, so add does not fail here.
				this.pendingRequests.add(request);
				return true;
			}
			Logger.debug("MultiQueueWriter", "Duplicate asset is sending, cancel it.");
			return true;
		}
		return false;
	}

	/**
	 * True when no set-asset request waits for the poller. A request the poller has already taken
	 * is not counted.
	 */
	public boolean isRequestQueueEmpty() {
		return this.pendingRequests.isEmpty();
	}

	/**
	 * Creates the tier's queue on first use, under the queues monitor. Every tier gets capacity
	 * 30, so a producer blocks once 30 pieces wait in it.
	 */
	private LinkedBlockingQueue<MessagePieceWrapper> getQueueForSize(long size) {
		int index = indexForSize(size);
		synchronized (this.queues) {
			LinkedBlockingQueue queue = (LinkedBlockingQueue) this.queues
					.get(index);
			if (queue == null) {
				if (index == 0) {
					queue = new LinkedBlockingQueue(30);
				} else {
					queue = new LinkedBlockingQueue(30);
				}
				this.queues.append(index, queue);
			}
			return queue;
		}
	}

	/**
	 * Returns the first tier whose threshold is at least size, or 3 when size is past the last
	 * threshold. Example: 16384 gives 0, 16385 gives 1, and 2000000 gives 3.
	 */
	private static int indexForSize(long size) {
		int index;
		for (index = 0; (index < queueThresholds.length)
				&& (queueThresholds[index] < size); index++) {
		}
		return index;
	}

	/**
	 * Cuts data into type-0 pieces of 16384 bytes, numbered from 0. Example: 40000 bytes give
	 * (39999)/16384+1 = 3 pieces of 16384, 16384 and 7232 bytes. An empty array gives no pieces.
	 */
	private static List<MessagePiece> splitIntoPieces(
			byte[] data, int queue) {
		List pieces = new ArrayList();
		int totalPieces = (data.length - 1) / 16384 + 1;

		for (int offset = 0; offset < data.length; offset += 16384) {
			int limit = Math.min(data.length, offset + 16384);
			byte[] pieceData = new byte[limit - offset];

			System.arraycopy(data, offset, pieceData, 0,
					limit - offset);

			pieces.add(new MessagePiece().setData(pieceData)
					.setQueueId(queue).setIndex(offset / 16384).setPieceType(0)
					.setTotal(totalPieces));
		}
		return pieces;
	}

	/**
	 * Reads the stream one piece at a time while iterating.
	 */
	private static Iterator<MessagePiece> streamPieces(
			final InputStream in, final int totalSize, final int queue) {
		// The total comes from the declared size, while the pieces produced depend on what the
		// stream returns.
		final int totalPieces = (totalSize - 1) / 16384 + 1;

		return new Iterator<MessagePiece>() {
			byte[] buffer = new byte[16384];
			int index = 0;
			int count;

			// Each call reads the next chunk, so every hasNext must be followed by exactly one
			// next. A read shorter than 16384 bytes becomes a shorter piece.
			public boolean hasNext() {
				try {
					this.count = in.read(buffer);
				} catch (IOException ex) {
					Logger.debug(
							"MultiQueueWriter",
							"fail to read byte from inputstream",
							ex);
				}
				return this.count >= 0;
			}

			@Override
			public MessagePiece next() {
				// copyOf trims the buffer to the bytes actually read by the last hasNext.
				return new MessagePiece().setData(
						Arrays.copyOf(this.buffer, this.count)).setQueueId(queue)
						.setIndex(this.index++).setPieceType(1)
						.setTotal(totalPieces);
			}

			@Override
			public void remove() {
			}
		};
	}

	/**
	 * Returns false without sending when there is no handler or nothing is connected. Otherwise it
	 * returns the channel manager's result.
	 */
	private boolean sendPayload(byte[] payload) {
		ChannelHandler c = ChannelHandler.getInstance();
		if (c != null) {
			ChannelManager cc = c.getChannelManager();
			if (cc.isAnyConnected())
				return cc.sendData(payload, null);
			else
				return false;
		} else {
			return false;
		}

	}

	private void flush() {
		ChannelHandler c = ChannelHandler.getInstance();
		if (c != null) {
			ChannelManager cm = c.getChannelManager();
			cm.disconnect();
		}
	}

	/**
	 * Ties a piece to its request kind and id, so the writer can notify listeners when the
	 * request's last piece is sent.
	 */
	public static class MessagePieceWrapper {
		public RequestType type;
		public String requestId;
		public MessagePiece piece;

		public MessagePieceWrapper(RequestType type, String requestId,
								   MessagePiece piece) {
			this.type = type;
			this.requestId = requestId;
			this.piece = piece;
		}

		public boolean isLastPiece() {
			return this.piece.getIndex() + 1 == this.piece.getTotal();
		}

		public static enum RequestType {
			FetchRequest, SetRequest, Other;
		}
	}

	/**
	 * Called once per completed request, with its type and id, after the piece that completes it
	 * is sent.
	 */
	public static abstract interface PieceListener {
		public abstract void onPieceDispatched(
				MessagePieceWrapper.RequestType type,
				String requestId);
	}

	/**
	 * Runs handleRequest for parked set-asset requests one at a time, so each file transfer must
	 * finish streaming before the next parked request starts.
	 */
	private class RequestPollerThread extends Thread {

		public void run() {
			while (!MultiQueueWriter.this.stopped)
				try {
					DataMessage request = MultiQueueWriter.this.pendingRequests
							.poll(10000L, TimeUnit.MILLISECONDS);
					if (request != null)
						MultiQueueWriter.this.handleRequest(request);
				} catch (Exception exception) {
					Logger.debug("MultiQueueWriter", "handle request failed.", exception);
				}
		}
	}
}
