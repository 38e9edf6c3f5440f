/*
 * Keeps key/value entries in a doubly linked list in insertion order, from eldest to newest, with
 * a running count. Subclasses add through put and look up through find, and remove unlinks the
 * first entry with a matching key. Every iterator handed out is registered as a RemovalListener,
 * and remove notifies all of them before touching any links. An iterator whose position is being
 * removed can therefore step past it instead of following cleared links. Listeners drop out once
 * their iterator is no longer strongly referenced.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedEntryMap<K, V> implements Iterable<Map.Entry<K, V>> {

	static class Entry<K, V> implements Map.Entry<K, V> {

		final V value;
		final K key;
		Entry<K, V> next;
		Entry<K, V> previous;

		Entry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Entry)) {
				return false;
			}
			Entry<K, V> e = (Entry<K, V>) o;
			if (!key.equals(e.key) || !value.equals(e.value)) {
				return false;
			}
			return true;
		}

		@Override
		public K getKey() {
			return this.key;
		}

		@Override
		public V getValue() {
			return this.value;
		}

		@Override
		public int hashCode() {
			return key.hashCode() ^ value.hashCode();
		}

		@Override
		public V setValue(V object) {
			throw new UnsupportedOperationException(
					"An entry modification is not supported");
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	/**
	 * Notified before an entry is unlinked, so live iterators can step past it.
	 */
	interface RemovalListener<K, V> {
		void onNodeRemoved(Entry<K, V> e);
	}

	Entry<K, V> eldest;

	private Entry<K, V> newest;

	private int count;

	/**
	 * Keys are the live iterators and the Boolean value is never read; weak keys let a discarded
	 * iterator stop receiving removal callbacks once it is collected.
	 */
	private WeakHashMap<RemovalListener<K, V>, Boolean> listeners;

	public LinkedEntryMap() {
		listeners = new WeakHashMap<RemovalListener<K, V>, Boolean>();
		count = 0;
	}

	/**
	 * @return A new iterator from the eldest to the newest entry that stays
	 * valid while entries are removed.
	 */
	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		// The end is fixed to the newest entry at this moment, so entries put later are not
		// visited. Each call registers one more listener, including the calls made inside
		// toString, equals and hashCode.
		AscendingIterator<K, V> ascendingIterator = new AscendingIterator<K, V>(eldest, newest);
		listeners.put(ascendingIterator, false);
		return ascendingIterator;
	}

	/**
	 * @return An iterator starting at the current eldest entry that stays
	 *         valid while entries are removed.
	 */
	public ForwardIterator forwardIterator() {
		// Unlike the sequence iterators it reads the live eldest and next links, so it also
		// reaches entries put after it was created.
		ForwardIterator forwardIterator = new ForwardIterator();
		listeners.put(forwardIterator, false);
		return forwardIterator;
	}

	public Iterator<Map.Entry<K, V>> descendingIterator() {
		DescendingIterator<K, V> descendingIterator = new DescendingIterator<K, V>(
				newest, eldest);
		listeners.put(descendingIterator, false);
		return descendingIterator;
	}

	public int size() {
		return count;
	}

	public Map.Entry<K, V> eldest() {
		return eldest;
	}

	public Map.Entry<K, V> newest() {
		return newest;
	}

	protected Entry<K, V> find(K key) {
		for (Entry<K, V> e = eldest; e != null; e = e.next) {
			if (e.key.equals(key)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Appends at the newest end without checking for an existing key, so putting "a" twice leaves
	 * two entries and size 2; find and remove then reach the elder one first.
	 */
	protected Entry<K, V> put(K k, V v) {
		Entry<K, V> entry = new Entry<K, V>(k, v);
		++count;
		if (newest == null) {
			eldest = entry;
		} else {
			newest.next = entry;
			entry.previous = newest;
		}
		newest = entry;
		return entry;
	}

	public V remove(K k) {
		Entry<K, V> entry = find(k);
		if (entry == null) {
			return null;
		}
		--count;
		// Listeners must run while the entry still has its links, since they step from it to its
		// neighbours.
		if (!listeners.isEmpty()) {
			for (RemovalListener<K, V> listener : listeners.keySet()) {
				listener.onNodeRemoved(entry);
			}
		}
		Entry<K, V> before = entry.previous;
		Entry<K, V> after = entry.next;
		if (before != null) {
			before.next = after;
		} else {
			eldest = after;
		}
		if (after != null) {
			after.previous = before;
		} else {
			newest = before;
		}
		entry.next = entry.previous = null;
		return entry.value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator i = iterator();
		while (i.hasNext()) {
			sb.append(i.next().toString());
			if (i.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		// Equality is order-sensitive: the same entries put in a different order compare unequal,
		// while hashCode sums entry hashes regardless of order, which still agrees with this
		// equals.
		if (!(object instanceof LinkedEntryMap)) {
			return false;
		}
		LinkedEntryMap<K, V> m = (LinkedEntryMap<K, V>) object;
		if (size() != m.size()) {
			return false;
		}
		Iterator<Map.Entry<K, V>> i = iterator();
		Iterator<Map.Entry<K, V>> j = m.iterator();
		Map.Entry<K, V> eM;
		Map.Entry<K, V> eN;
		while (i.hasNext() && j.hasNext()) {
			eM = i.next();
			eN = j.next();
			if ((eM == null && eN != null) ||
					(eM != null && !eM.equals(eN))) {
				return false;
			}
		}
		return !(i.hasNext() || j.hasNext());
	}

	@Override
	public int hashCode() {
		int hc = 0;
		for (Map.Entry<K, V> e : this) {
			hc += e.hashCode();
		}
		return hc;
	}

	private static abstract class SequenceIterator<K, V> implements
			Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {

		Entry<K, V> current;
		Entry<K, V> end;

		/**
		 * nextOf and previousOf are named from the far end: computeNext advances with previousOf,
		 * and nextOf moves end back toward the start. AscendingIterator maps previousOf to e.next.
		 */
		abstract Entry<K, V> nextOf(Entry<K, V> e);

		abstract Entry<K, V> previousOf(Entry<K, V> e);

		SequenceIterator(Entry<K, V> current, Entry<K, V> end) {
			this.current = current;
			this.end = end;
		}

		@Override
		public void onNodeRemoved(Entry<K, V> e) {
			// Ascending over A, B, C with current B and end C: removing B sets current to
			// previousOf(B), which is C. Removing C instead moves end back to B, so iteration
			// stops after B. If current and end are the same removed entry, nothing is left.
			if (current == end && e == current) {
				current = null;
				end = null;
			} else {
				if (end == e) {
					end = nextOf(end);
				}
				if (current == e) {
					current = computeNext();
				}
			}
		}

		private Entry<K, V> computeNext() {
			if (current == end || end == null) {
				return null;
			}
			return previousOf(current);
		}

		@Override
		public boolean hasNext() {
			return current != null;
		}

		@Override
		public Map.Entry<K, V> next() {
			Entry<K, V> next = current;
			current = computeNext();
			return next;
		}
	}

	static class AscendingIterator<K, V> extends SequenceIterator<K, V> {

		AscendingIterator(Entry<K, V> current, Entry<K, V> end) {
			super(current, end);
		}

		@Override
		Entry<K, V> nextOf(Entry<K, V> e) {
			return e.previous;
		}

		@Override
		Entry<K, V> previousOf(Entry<K, V> e) {
			return e.next;
		}
	}

	private static class DescendingIterator<K, V> extends SequenceIterator<K, V> {

		DescendingIterator(Entry<K, V> current, Entry<K, V> end) {
			super(current, end);
		}

		@Override
		Entry<K, V> nextOf(Entry<K, V> e) {
			return e.next;
		}

		@Override
		Entry<K, V> previousOf(Entry<K, V> e) {
			return e.previous;
		}
	}

	private class ForwardIterator implements Iterator<Map.Entry<K, V>>,
			RemovalListener<K, V> {

		private boolean started = true;
		private Entry<K, V> current;

		@Override
		public boolean hasNext() {
			if (started) {
				return eldest != null;
			}
			return current != null && current.next != null;
		}

		@Override
		public Entry<K, V> next() {
			Entry<K, V> next;
			if (started) {
				started = false;
				next = eldest;
			} else {
				next = current != null ? current.next : null;
			}
			current = next;
			return current;
		}

		@Override
		public void onNodeRemoved(Entry<K, V> e) {
			// Stepping back to the predecessor makes the next call return the removed entry's
			// successor through current.next: at B in A, B, C, removing B sets current to A, and
			// next() gives C.
			if (e == current) {
				current = e.previous;
				started = current == null;
			}
		}
	}
}
