package net.jaldanix.Gtracker_Wizard_RemoteReminder.API;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps you manage your listener lists. See {@link #fireEvent(FireHandler)} for info.
 * 
 * @param <L> The generic type this listener list manages.
 */
class ListenerList<L> {
	/**
	 * Gets fired in {@link ListenerList#fireEvent(FireHandler)}
	 * 
	 * @param <L> Your Listener type
	 */
	public interface FireHandler<L> {
		/**
		 * Called for every item in your list. In here you should invoke a method on the listener.
		 * 
		 * @param listener the listener.
		 */
		void fireEvent(L listener);
	}

	/**
	 * Not synchronized. Adding or removing from another thread during fireEvent's copy is not
	 * protected.
	 */
	private List<L> listenerList = new ArrayList<L>();

	/**
	 * Adds a listener to the list.
	 * 
	 * @param listener The listener.
	 */
	public void add(L listener) {
		listenerList.add(listener);
	}

	/**
	 * Loops over all listeners and invokes the {@link FireHandler#fireEvent(Object)} method of the handler you provide as a parameter.
	 * <p>
	 * This method is safe to use if you change the list while invoking a method on all listeners. It copies a view of the backing list into a new
	 * list when called.
	 * </p>
	 * 
	 * @param handler The new handler.
	 */
	public void fireEvent(FireHandler<L> handler) {
		// The snapshot means listeners added or removed during dispatch only take effect on the
		// next fire.
		List<L> copy = new ArrayList<L>(listenerList);
		for (L l : copy) {
			handler.fireEvent(l);
		}
	}

	/**
	 * @see List#remove(Object)
	 * @param listener the listener.
	 */
	public void remove(L listener) {
		// Removes only the first equal entry. add allows duplicates, so a listener added twice
		// stays once.
		listenerList.remove(listener);
	}

	/**
	 * Gives access to the backing listener list.
	 * 
	 * @return the list of listeners.
	 */
	public List<L> getListenerList() {
		// Returns the live list, and changes made through it bypass add and remove.
		return this.listenerList;
	}
}
