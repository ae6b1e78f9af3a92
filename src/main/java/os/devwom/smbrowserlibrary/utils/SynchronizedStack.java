package os.devwom.smbrowserlibrary.utils;

import java.util.Stack;

/**
 * A LIFO stack where pop and peek block until an element is available. All access goes through
 * this object's monitor.
 */
public class SynchronizedStack{

	Stack stack = new Stack();

	public Object push(Object o) {
		synchronized (this) {
			stack.push(o);
			// Every waiter wakes: a waiting peek must not take the wake-up a waiting pop needs.
			notifyAll();
		}
		return o;
	}

	public Object pop() throws InterruptedException {
		synchronized (this) {
			while (stack.isEmpty())
				wait();
			Object o;
			synchronized (this) {
				o = stack.pop();
			}
			return o;
		}
	}

	public synchronized Object peek() throws InterruptedException {
		while (stack.isEmpty())
			wait();
		return stack.peek();
	}

	/**
	 * Moves o to the top, so it is held at most once.
	 */
	public synchronized Object setPush(Object o) {
		stack.remove(o);
		return this.push(o);
	}

	public synchronized boolean remove(Object o) {
		return stack.remove(o);
	}

}
