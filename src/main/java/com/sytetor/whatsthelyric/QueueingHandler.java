/*
 * Handler that holds messages back while paused. When running, handleMessage passes each message
 * straight to processMessage. While paused, it stores copies of the messages that shouldQueue
 * accepts, and resume replays them in arrival order through sendMessage.
 */
package com.sytetor.whatsthelyric;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

// Holds messages back while paused and resends them on resume
public abstract class QueueingHandler extends Handler {
    final Vector<Message> queue = new Vector<Message>();
    private boolean paused;

    protected abstract boolean shouldQueue(Message msg);
    protected abstract void processMessage(Message msg);


    public final void pause() {

        this.paused = true;
    }

    public final void resume() {

        this.paused = false;
        while (queue.size() > 0) {
            final Message msg = queue.elementAt(0);
            queue.removeElementAt(0);
            // Replayed messages go through handleMessage again, so a pause that comes before they
            // are handled queues them once more.
            sendMessage(msg);
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (shouldQueue(msg)) {
                // A copy is kept because the Looper recycles the original once handleMessage
                // returns.
                final Message newMsg = new Message();
                newMsg.copyFrom(msg);
                queue.add(newMsg);
            }
        }
        else {
            processMessage(msg);
        }
    }
}
