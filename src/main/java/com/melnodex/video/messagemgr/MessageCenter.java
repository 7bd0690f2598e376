/*
 * Keeps observer lists keyed by MessageID and runs work on the main looper. attach and detach
 * change the lists under the instance lock. notifyObservers posts a task that copies the list
 * under that same lock, then calls each observer outside it. An observer may therefore attach or
 * detach while it is being called. The change shows from the next notification on.
 */
package com.melnodex.video.messagemgr;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs tasks on the main thread and delivers messages to the observers attached under an id.
 */
public class MessageCenter {
    private static final MessageCenter instance = new MessageCenter();
    /**
     * Bound to the main looper, so every posted task and observer call runs on the main thread,
     * whichever thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * EnumMap keeps one list per id, and a list is created on first attach.
     */
    private final Map<MessageID, List<Object>> observers = new EnumMap<>(MessageID.class);

    public static MessageCenter getInstance() {
        return instance;
    }

    public synchronized void attachMessage(MessageID id, Object observer) {
        List<Object> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        // Attaching the same observer twice is ignored, so it is called once per notification.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void detachMessage(MessageID id, Object observer) {
        List<Object> list = observers.get(id);
        if (list != null) {
            // Detaching an observer that was never attached, or an id with no list, does nothing.
            list.remove(observer);
        }
    }

    public void postTask(final MessageTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, never on the caller's stack, even when the caller
                // is already on the main thread.
                task.call();
            }
        });
    }

    /**
     * Calls each observer attached under id, on the main thread, in the order they attached.
     */
    @SuppressWarnings("unchecked")
    public <T> void notifyObservers(final MessageID id, final Caller<T> caller) {
        postTask(new MessageTask() {
            @Override
            public void call() {
                List<Object> list;
                // The snapshot is taken when the task runs, not when notifyObservers is called.
                // Observers attached between the two are included.
                synchronized (MessageCenter.this) {
                    List<Object> attached = observers.get(id);
                    list = attached == null ? new ArrayList<>() : new ArrayList<>(attached);
                }
                for (Object observer : list) {
                    // The cast is unchecked, so every observer under id must be usable as the
                    // caller's T.
                    caller.call((T) observer);
                }
            }
        });
    }

    public interface MessageTask {
        void call();
    }

    public interface Caller<T> {
        void call(T observer);
    }
}
