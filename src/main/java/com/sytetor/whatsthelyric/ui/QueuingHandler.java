package com.sytetor.whatsthelyric.ui;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Handler that, while paused, keeps the messages selected by shouldQueue instead of
 * processing them, and sends them again when resumed.
 */
public abstract class QueuingHandler extends Handler {

  /**
   * Messages held while paused are kept in arrival order.
   */
  final Vector<Message> pending = new Vector<>();

  private boolean paused;

  public QueuingHandler() { }

  public final void pause() {
    paused = true;
  }

  public final void resume() {
    paused = false;
    while(pending.size() > 0) {
      Message message = pending.elementAt(0);
      pending.removeElementAt(0);
      // Messages are posted again rather than handled directly. If the handler pauses before they
      // are delivered, they are queued once more.
      sendMessage(message);
    }
  }

  protected abstract boolean shouldQueue(Message message);

  protected abstract void handleMessageNow(Message message);

  /**
   * Entry point from the messaging system. If not paused, call the handleMessageNow method. Otherwise
   * the message is queued depending on the message content.
   *
   * @param message The message object to process.
   */
  @Override
  public final void handleMessage(Message message) {
    if (paused) {
      if(shouldQueue(message)) {
        // The Looper recycles the original Message after dispatch, so only a copy may be kept.
        Message copy = new Message();
        copy.copyFrom(message);
        pending.add(copy);
      }
    } else {
      handleMessageNow(message);
    }
  }
}
