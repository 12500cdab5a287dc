package com.daldatix.io;

import com.daldatix.time.TimeSpan;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

/**
 * A queue that definitely has definite end.
 * This means that if the producer knows there will be no more work after it adds a specific set of items,
 * it can signal the "doneness" and the consumer may know when it's done waiting.
 *
 * Safe for any number of producer threads to add items.
 * The consuming side is only safe to be done by a single thread.
 */
public class DefiniteWorkQueue<E> {
	/**
	 * Typed empty array so toArray can return E[] rather than Object[].
	 */
	private final E[] EMPTY_E_ARRAY;
	
	private LinkedBlockingQueue<E> underlyingQueue = new LinkedBlockingQueue<>();
	private boolean isDone = false;
	private boolean hasFirstItemBeenAdded = false;
	private final Object changeMonitor = new Object();
	/**
	 * Written outside the monitor; only used to name a thread in the timeout message.
	 */
	private String lastAdderThread = null;
	private final String creatorThread;
	
	public DefiniteWorkQueue(Class<E> clazz) {
		@SuppressWarnings("unchecked")
		E[] emptyArray = (E[]) Array.newInstance(clazz, 0);
		
		this.EMPTY_E_ARRAY = emptyArray;
		this.creatorThread = Thread.currentThread().getName();
	}
	
	public boolean isDone() {
		synchronized(changeMonitor) {
			return isDone;
		}
	}
	
	/**
	 * Sets this to be done.
	 * Once it's done, it cannot be reverted and any attempts to add more items later would throw an exception.
	 */
	public void setIsDone() {
		synchronized(changeMonitor) {
			isDone = true;
			changeMonitor.notifyAll();
		}
	}
	
	public int size() {
		return underlyingQueue.size();
	}
	
	public boolean isEmpty() {
		return underlyingQueue.isEmpty();
	}
	
	public boolean contains(E o) {
		return underlyingQueue.contains(o);
	}
	
	public Iterator<E> iterator() {
		return underlyingQueue.iterator();
	}
	
	public E[] toArray() {
		return underlyingQueue.toArray(EMPTY_E_ARRAY);
	}
	
	public boolean add(E o) {
		lastAdderThread = Thread.currentThread().getName();
		
		synchronized(changeMonitor) {
			// isDone re-enters changeMonitor, which is reentrant, so the check and the add are
			// atomic against setIsDone.
			if (this.isDone()) {
				throw new IllegalStateException("Cannot add content to queue if it was flagged as done.");
			}
			hasFirstItemBeenAdded = true;
			boolean retval = underlyingQueue.add(o);
			
			if (retval) {
				// Wakes a consumer blocked in remove; the add happens under the same monitor so
				// the wakeup cannot be missed.
				changeMonitor.notifyAll();
			}
			
			return retval;
		}
	}
	
	public boolean addAll(Collection<? extends E> c) {
		lastAdderThread = Thread.currentThread().getName();
		
		synchronized(changeMonitor) {
			if (this.isDone()) {
				throw new IllegalStateException("Cannot add content to queue if it was flagged as done.");
			}
			
			hasFirstItemBeenAdded = true;
			// An empty collection returns false, so no notification is sent, but
			// hasFirstItemBeenAdded is still set.
			boolean retval = underlyingQueue.addAll(c);
			if (retval) {
				changeMonitor.notifyAll();
			}

			return retval;
		}
	}
	
	/**
	 * Whether at least one add was made to this queue.
	 * If at least one item was added, even if it was removed, this will return true.
	 */
	public boolean hasFirstItemBeenAdded() {
		// Read without the monitor, so another thread may see a stale false briefly.
		return hasFirstItemBeenAdded;
	}
	
	/**
	 * Unsafe to be called by multiple threads.
	 */
	public RemovalResponse<E> remove(TimeSpan timeout) throws InterruptedException, TimeoutException {
		RemovalResponse<E> responseWrapper = new RemovalResponse<>();
		
		synchronized(changeMonitor) {
			// Waits again after a spurious or early wakeup, until an item, done or the timeout.
			if (this.isEmpty() && !isDone()) {
				long maxEndTime = timeout.getMillisInTimeSpanFromNow();
				// wait(0) would wait without end, so a zero timeout does not wait at all.
				long waitMillis = timeout.toMilliseconds();
				while (waitMillis > 0 && this.isEmpty() && !isDone()) {
					changeMonitor.wait(waitMillis);
					waitMillis = maxEndTime - System.currentTimeMillis();
				}
				// Timeout is judged by wall clock after the wait, but only fails when nothing
				// arrived and the queue is not done.
				if (this.isEmpty() && !isDone() && maxEndTime <= System.currentTimeMillis()) {
					throw new TimeoutException("Timeout while attempting to remove an item from a DefiniteWorkQueue, the last adder was: " + lastAdderThread + ", creator was: " + creatorThread);
				}
			}
			
			if (!this.isEmpty()) {
				responseWrapper.type = RemovalResponse.ResponseType.ITEM;
				responseWrapper.item = underlyingQueue.remove();
			}
			else if (isDone()) {
				responseWrapper.type = RemovalResponse.ResponseType.IS_DONE;
				responseWrapper.item = null;
			}
			else {
				// Not reached: the wait above ends only with an item, done or a timeout.
				throw new IllegalStateException("Unexpected state where a notification of change was made but nothing is in the queue and work is not done.");
			}
		}
		
		return responseWrapper;
	}
	
	/**
	 * A "remove" method can either return a removed item or a "there is no more work" notification.
	 * In order for those different types to be able to be handled, we wrap the retrieved items in this class so the type can be determined.
	 */
	public static class RemovalResponse<E> {
		private ResponseType type;
		private E item;
		
		public enum ResponseType {
			ITEM,
			IS_DONE
		}
		
		public ResponseType getType() {
			return type;
		}
		public void setType(ResponseType type) {
			this.type = type;
		}
		public E getItem() {
			return item;
		}
		public void setItem(E item) {
			this.item = item;
		}
	}
}
