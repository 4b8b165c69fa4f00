/*
 * Rebuilds protocol messages from pieces arriving on a channel and hands each complete one to
 * every registered listener. Pieces are grouped by queue id. Message pieces (type 0) collect in
 * memory until their count reaches the total, then are joined and parsed. If the parsed message
 * names an attachment, the attachment pieces that follow on the same queue are appended to a cache
 * file before the message is dispatched. Any gap or overrun in piece order drops what was gathered
 * for that queue, and an abandoned attachment has its stream closed and its file deleted.
 */
package com.renralia.android.transport;

import android.util.SparseArray;

import com.renralia.android.node.Channel;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.MessagePiece;
import com.renralia.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MultiQueueReader implements Channel.DataListener {

  private static MultiQueueReader instance = null;

  /**
   * Message pieces collected so far, by queue id; each list stays in index order starting at 0.
   */
  private SparseArray<List<MessagePiece>> pendingPieces =
      new SparseArray<List<MessagePiece>>();
  private List<RequestListener> listeners = new ArrayList<>();
  /**
   * Messages whose attachment is still being written, by queue id.
   */
  private SparseArray<PendingAttachment> pendingAttachments =
      new SparseArray<MultiQueueReader.PendingAttachment>();

  public static MultiQueueReader getInstance() {
    if (instance == null) {
      synchronized (MultiQueueReader.class) {
        if (instance == null) {
          instance = new MultiQueueReader();
        }
      }
    }
    return instance;
  }

  public static void reset() {
    // Listeners are not carried over: the next getInstance builds a fresh reader, and listeners
    // must be added to it again.
    instance.listeners.clear();
    instance = null;
  }

  public void addListener(RequestListener listener) {
    listeners.add(listener);
  }

  @Override
  public void onData(byte[] data) {
    // Every failure below is logged and the data dropped, so no exception leaves onData.
    try {
      MessagePiece piece;
      try {
        piece = MessagePiece.parse(data);
      } catch (Exception e) {
        Logger.debug("MultiQueueReader", "parse message piece failed.", e);
        return;
      }

      if (Logger.isLoggable()) {
        Logger.debug("MultiQueueReader",
            "Logging incoming message piece: " + piece.getPieceType() + " " + piece.getIndex() + "/"
                + piece.getTotal() + ", queue " + piece.getQueueId());
      }

      // Type 0 is a message piece; any other type is an attachment piece
      if (piece.getPieceType() == 0) {
        handleMessagePiece(piece);
      } else {
        handleAttachmentPiece(piece);
      }
    } catch (Exception e) {
      Logger.debug("MultiQueueReader", "read the message piece exception.", e);
    }
  }

  private void handleAttachmentPiece(MessagePiece piece) throws IOException {
    // An attachment piece with no completed message header on its queue is dropped.
    if (pendingAttachments.get(piece.getQueueId()) == null) {
      Logger.error("MultiQueueReader", "Skip an unkonwn attachment piece without request header.");
      discardAttachment(piece.getQueueId());
    } else {
      PendingAttachment pending = pendingAttachments.get(piece.getQueueId());

      if (pending.nextPiece != piece.getIndex()) {
        Logger.error("MultiQueueReader", "Attach message piece received out of order; expected: "
            + pending.nextPiece + " but got: " + piece.getIndex());
        discardAttachment(piece.getQueueId());
      } else {
        pending.stream.write(piece.getData());
        pending.nextPiece++;

        // After the increment, nextPiece above the total means the piece's index was not below it;
        // for example, total 3 with index 3 gives 4.
        if (pending.nextPiece > piece.getTotal()) {
          Logger
              .error("MultiQueueReader", "Attach message piece received out of range; expected total "
                  + piece.getTotal() + " but got: " + pending.nextPiece);
          discardAttachment(piece.getQueueId());
        } else if (pending.nextPiece == piece.getTotal()) {
          pending.stream.close();
          pendingAttachments.remove(piece.getQueueId());
          dispatch(pending.request);
        }
      }
    }
  }

  private void discardAttachment(int queueId) {
    PendingAttachment pending = pendingAttachments.get(queueId);
    if (pending != null) {
      try {
        pending.stream.close();
      } catch (Exception e) {
      }

      // The partial file is removed along with the entry; close failures are ignored so that
      // deletion still runs.
      File file = new File(pending.request.attachment.getPath());
      if (file.exists()) {
        file.delete();
      }
    }
    pendingAttachments.remove(queueId);
  }

  private void handleMessagePiece(MessagePiece piece) throws FileNotFoundException {
    // A new message piece on a queue abandons any attachment still pending there.
    discardAttachment(piece.getQueueId());

    if (piece.getQueueId() < 0) {
      Logger.error("MultiQueueReader", "Message piece has an invalid queue id.");
    } else {
      List<MessagePiece> pieceList = pendingPieces.get(piece.getQueueId());
      if (pieceList == null) {
        pieceList = new ArrayList<MessagePiece>();
        pendingPieces.put(piece.getQueueId(), pieceList);
      }

      // An empty list expects index 0; otherwise the expected index is one past the last stored
      // piece. A mismatch drops the whole list, and the message stays lost until a fresh piece
      // with index 0 starts a new list.
      int desired = pieceList.isEmpty() ? 0 : pieceList.get(pieceList.size() - 1).getIndex() + 1;
      if (desired != piece.getIndex()) {
        pendingPieces.remove(piece.getQueueId());
        Logger.error("MultiQueueReader", "Message piece received out of order; expected: " + desired
            + " but got: " + piece.getIndex());
      } else {
        pieceList.add(piece);

        // A list longer than the total means the message overran, and it is dropped.
        if (pieceList.size() > piece.getTotal()) {
          pendingPieces.remove(piece.getQueueId());
          Logger.error("MultiQueueReader",
              "Message piece received out of range; expected total " + piece.getTotal()
                  + " but got: " + pieceList.size());
        } else if (pieceList.size() == piece.getTotal()) {
          pendingPieces.remove(piece.getQueueId());

          // Reconstruct request and dispatch to listeners
          DataMessage request = reassemble(pieceList);
          if (request.attachment == null) {
            dispatch(request);
          } else {
            // The file is opened in append mode, and its path is written into the message so
            // listeners find the attachment there; attachment piece 0 is expected next.
            File file = createTempFile();
            OutputStream stream = new FileOutputStream(file, true);
            request.attachment.setPath(file.getAbsolutePath());
            PendingAttachment pending = new PendingAttachment(request, 0, stream);
            pendingAttachments.append(piece.getQueueId(), pending);
          }
        }
      }
    }
  }

  private static class PendingAttachment {
    public DataMessage request;
    public int nextPiece;
    public OutputStream stream;

    public PendingAttachment(DataMessage request, int nextPiece, OutputStream stream) {
      this.request = request;
      this.nextPiece = nextPiece;
      this.stream = stream;
    }
  }

  private DataMessage reassemble(List<MessagePiece> pieces) {
    if (Logger.isLoggable()) {
      Logger.debug("MultiQueueReader", "Reconstructing message with the pieces.");
    }

    DataMessage result = null;
    byte[] dst;
    int len = 0;
    for (MessagePiece piece : pieces) {
      len += piece.getData().length;
    }

    // A single piece's array is used as it is. Otherwise the pieces are copied in list order; for
    // example, lengths 100 and 40 give 140 bytes, with the second piece at offset 100.
    if (pieces.size() == 1) {
      dst = pieces.get(0).getData();
    } else {
      dst = new byte[len];
      int pos = 0;
      for (MessagePiece piece : pieces) {
        System.arraycopy(piece.getData(), 0, dst, pos, piece.getData().length);
        pos += piece.getData().length;
      }
    }

    Logger
        .info("MultiQueueReader", "Message reconstruct completed, returning message size : " + dst.length);
    try {
      // A parse failure is logged and the method returns null.
      result = DataMessage.parse(dst);
    } catch (Exception e) {
      Logger.debug("MultiQueueReader", "Parse request from message pieces failed.", e);
    }

    return result;
  }

  private void dispatch(DataMessage request) {
    // Listeners run in registration order on the calling thread.
    if (listeners != null && request != null) {
      for (RequestListener listener : listeners) {
        listener.onRequest(request);
      }
    }
  }

  private File createTempFile() {
    // The name joins the current time and a random int so that concurrent attachments get separate
    // files in the AssetStore cache.
    return AssetStore.getInstance()
        .getCacheFile(System.currentTimeMillis() + "@" + new Random().nextInt());
  }
}
