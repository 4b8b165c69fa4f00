/*
 * Runs posted Runnables one at a time, in posting order, on the Looper of the thread that built
 * the queue. Only the head of the list is ever scheduled: a plain task is dispatched by a Handler
 * message, and a task from postIdle is wrapped so it runs only once that thread's MessageQueue
 * goes idle. After each task runs, it is removed and the next head is scheduled.
 */
package com.renralia.companion.appstore.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.LinkedList;

public class IdleTaskQueue {
    private LinkedList<Runnable> tasks;
    private MessageQueue queue;
    private IdleDispatcher idleHandler;
    
    public IdleTaskQueue() {
    	tasks = new LinkedList<Runnable>();
        queue = Looper.myQueue();
        idleHandler = new IdleDispatcher();        
    }
    
    public void post(Runnable task) {
        synchronized(tasks) {
            tasks.add(task);
            // Dispatch is scheduled only when the list was empty; later tasks wait until
            // handleMessage finishes the head and schedules the next one.
            if(tasks.size() == 1)
                scheduleNext();
        }
    }
    
    public void postIdle(final Runnable task) {
        post(new WrappedRunnable(task));
    }
    
    void scheduleNext() {
        if(tasks.size() > 0) {
            Runnable head = tasks.getFirst();
            if(head instanceof WrappedRunnable)
                queue.addIdleHandler(idleHandler);
            else
                idleHandler.sendEmptyMessage(1);
        }
    }
    
    @SuppressLint("HandlerLeak")
	private class IdleDispatcher extends Handler implements MessageQueue.IdleHandler {
        @Override
        public void handleMessage(Message msg) {
            Runnable task;
            synchronized(tasks) {
                if(tasks.size() == 0)
                    return;
                // The head stays in the list while it runs, so a post made during the run sees a
                // size above 1 and does not start a second dispatch.
                task = tasks.getFirst();
            }
            task.run();
            synchronized(tasks) {
                tasks.removeFirst();
                scheduleNext();
            }
        }

        @Override
        public boolean queueIdle() {
            handleMessage(null);
            // Returning false unregisters the idle handler after this single run; scheduleNext
            // registers it again when needed.
            return false;
        }
    }
    
    private class WrappedRunnable implements Runnable {
        Runnable task;
        WrappedRunnable(Runnable r) {
            task = r;
        }
        public void run() {
            task.run();
        }
    }
}
