/*
 * Delivers ApiResponse objects on one background daemon thread. enqueue adds a response to a
 * pending queue and wakes the thread. run takes each response and passes it to the filters in the
 * order they were added, then to the handlers, newest handler first, stopping as soon as propagate
 * turns false. Listener lists are copied into snapshots only when marked dirty, so callbacks run
 * without holding the list locks and may add or remove listeners. start must be called before
 * anything is delivered; stop ends the loop and leaves queued responses undelivered.
 */
package com.wiyun.game.event;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EventBus implements Runnable {
  private static EventBus instance;
  private Queue<ButtonStateListener> filters;
  private List<ButtonStateListener> filtersSnapshot;
  private boolean filtersDirty;
  private Queue<ApiResponse> pending;
  private boolean stopped;

  private List<EventListener> handlers;

  private List<EventListener> handlersSnapshot;

  private boolean handlersDirty;

  private EventBus() {
    handlers = new LinkedList<EventListener>();
    handlersSnapshot = new LinkedList<EventListener>();
    filters = new LinkedList<ButtonStateListener>();
    filtersSnapshot = new LinkedList<ButtonStateListener>();
    pending = new LinkedList<ApiResponse>();
  }

  public static EventBus getInstance() {
    if (instance == null)
      instance = new EventBus();
    return instance;
  }

  public void addFilter(ButtonStateListener listener) {
    synchronized (filters) {
      filters.offer(listener);
      filtersDirty = true;
    }
  }

  public void enqueue(ApiResponse response) {
    synchronized (pending) {
      pending.offer(response);
      pending.notify();
    }
  }

  public void addHandler(EventListener handler) {
    synchronized (handlers) {
      // Inserting at index 0 makes the most recently added handler run first.
      handlers.add(0, handler);
      handlersDirty = true;
    }
  }

  public void clear() {
    synchronized (filters) {
      filters.clear();
      filtersDirty = true;
    }
    synchronized (handlers) {
      handlers.clear();
      handlersDirty = true;
    }
  }

  public void removeFilter(
      ButtonStateListener listener) {
    synchronized (filters) {
      filters.remove(listener);
      filtersDirty = true;
    }
  }

  public void removeHandler(EventListener handler) {
    synchronized (handlers) {
      if (! handlers.isEmpty()) {
        handlers.remove(handler);
        handlersDirty = true;
      }
    }
  }

  /**
   * Each call starts a new thread on this instance; it is a daemon thread, so it does not keep the
   * process alive.
   */
  public void start() {
    stopped = false;
    Thread t = new Thread(this);
    t.setName("WiGame Event Dispatcher");
    t.setDaemon(true);
    t.start();
  }

  public void stop() {
    synchronized (pending) {
      stopped = true;
      pending.notify();
    }
  }

  public void run() {
    while (! stopped) {
      ApiResponse res;
      synchronized (pending) {
        // A wake-up with nothing queued, such as from stop or an interrupt, makes poll return
        // null, and the loop then re-checks stopped.
        if (pending.isEmpty()) {
          try {
            pending.wait();
          } catch (InterruptedException ignored) {
          }
        }
        if (stopped)
          res = null;
        else
          res = pending.poll();
      }
      if (res != null) {
        // The copy happens only after a change. The snapshot is read outside the lock, so a filter
        // may call addFilter or removeFilter without deadlock; the change takes effect on the next
        // response.
        if (filtersDirty) {
          synchronized (filters) {
            filtersSnapshot.clear();
            filtersSnapshot.addAll(filters);
            filtersDirty = false;
          }
        }
        for (int i = 0, size = filtersSnapshot.size(); i < size && res.propagate; ++ i) {
          ButtonStateListener listener = filtersSnapshot.get(i);
          listener.filter(res);
        }
        if (res.propagate) {
          if (handlersDirty) {
            synchronized (handlers) {
              handlersSnapshot.clear();
              handlersSnapshot.addAll(handlers);
              handlersDirty = false;
            }
          }
          for (int i = 0, size = handlersSnapshot.size(); i < size && res.propagate; ++ i) {
            EventListener handler = handlersSnapshot.get(i);
            handler.handle(res);
          }
        }
      }
    }
  }
}
