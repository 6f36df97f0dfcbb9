/*
 * Gathers items into a HashSet so duplicates collapse. getItems hands back an unmodifiable
 * snapshot list in the set's unspecified order, and subclasses must supply clone.
 */
package app.chat.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ItemCollection<T> {
	public Set<T> items = new HashSet<>();

	public ItemCollection() {}

	public void addItems(final List<T> items) {
		this.items.addAll(items);
	}

	public List<T> getItems() {
		return Collections.unmodifiableList(new ArrayList<>(items));
	}

	@Override
	public abstract ItemCollection<T> clone();
}
