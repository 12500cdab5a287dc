/*
 * Immutable alert record holding an id, a name, a short description, acknowledged and resolved
 * flags, the time it last occurred and its evidence. Each shorter constructor fills in what is
 * missing and delegates to the seven-argument one, using empty strings, false flags, the current
 * time and a shared default evidence. Equality and hashing cover all seven fields, but toString
 * shows only the name and the description. joinItems turns a group of items into one readable line
 * of their names.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * represents an action item
 */
public final class AlertItem implements Serializable {
	private static final long serialVersionUID = -4370369603576469664L;
	
	/**
	 * Evidence shared by every constructor that takes none, made by AlertEvidence.apply from what
	 * apply$default$1 and apply$default$2 return, so all such items hold this same instance.
	 */
	private static final AlertEvidence DEFAULT_ALERT_EVIDENCE = AlertEvidence.apply(AlertEvidence.apply$default$1(),
			AlertEvidence.apply$default$2());
	
	private final String name;
	private final String shortDescription;

	/*	status	*/
	private final boolean	isAcked;
	private final boolean	isResolved;
	
	private final DateTime	lastOccurrence;
	private final AlertEvidence evidence;
	private final String id;
	
	/**
	 * lastOccurrence defaults to DateTime.now(), so two items built this way at different instants
	 * are not equal even though all their other fields match.
	 */
	public AlertItem() {
		this("", "", "", false, false, DateTime.now(), DEFAULT_ALERT_EVIDENCE);
	}

	public AlertItem(String id, String name) {
		this(id, name, "", false, false, DateTime.now(), DEFAULT_ALERT_EVIDENCE);
	}
	
	public AlertItem(String id, String name, AlertEvidence evidence) {
		this(id, name, "", false, false, DateTime.now(), evidence);
	}

	public AlertItem(String id, String name, String shortDescription) {
		this(id, name, shortDescription, false, false, DateTime.now(), DEFAULT_ALERT_EVIDENCE);
	}

	public AlertItem(String id, String name, String shortDescription, DateTime lastOccurrence) {
		this(id, name, shortDescription, false, false, lastOccurrence, DEFAULT_ALERT_EVIDENCE);
	}

	public AlertItem(String id, String name, String shortDescription, DateTime lastOccurrence, AlertEvidence evidence) {
		this(id, name, shortDescription, false, false, lastOccurrence, evidence);
	}
	
	public AlertItem(String id, String name, String shortDescription, boolean isAcked, boolean isResolved, DateTime lastOccurrence) {
		this(id, name, shortDescription, isAcked, isResolved, lastOccurrence, DEFAULT_ALERT_EVIDENCE);
	}

	/**
	 * Stores every argument as given, with no null checks. A null name still works in equals and
	 * hashCode through Objects, and joinItems would append the text null for it.
	 */
	public AlertItem(String id, String name, String shortDescription, boolean isAcked, boolean isResolved, DateTime lastOccurrence, AlertEvidence evidence) {
		this.id = id;
		this.name = name;
		this.shortDescription = shortDescription;
		this.isAcked = isAcked;
		this.isResolved = isResolved;
		this.lastOccurrence = lastOccurrence;
		this.evidence = evidence;
	}
	
	public String getId() { return id; }
	
	public String getName() {
		return name;
	}

	public String getShortDescription() {
		return shortDescription;
	}
	
	public boolean getIsAcked() {
		return isAcked;
	}
	
	public boolean getIsResolved() {
		return isResolved;
	}
	
	public DateTime getLastOccurrence() {
		return lastOccurrence;
	}

	public AlertEvidence getEvidence() { return evidence; }

	@Override
	public String toString() {
		return "AlertItem [name=" + name + ", shortDescription=" + shortDescription + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (!(obj instanceof AlertItem))
			return false;

		AlertItem other = (AlertItem)obj;
		// Compares the same seven fields that hashCode hashes, so equal items always hash alike.
		// The boolean flags are boxed for Objects.equals.
		if (!Objects.equals(id, other.id))
			return false;
		else if (!Objects.equals(name, other.name))
			return false;
		else if (!Objects.equals(shortDescription, other.shortDescription))
			return false;
		else if (!Objects.equals(isAcked, other.isAcked))
			return false;
		else if (!Objects.equals(isResolved, other.isResolved))
			return false;
		else if (!Objects.equals(lastOccurrence, other.lastOccurrence))
			return false;
		else if (!Objects.equals(evidence, other.evidence))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(
				id,
				name,
				shortDescription,
				isAcked,
				isResolved,
				lastOccurrence,
				evidence);
	}
	
	/**
	 * Copies the collection into an array and delegates, so names come out in the collection's
	 * iteration order. An empty collection gives an empty string.
	 */
	public static String joinItems(Collection<AlertItem> items, char separator) {
		return joinItems(items.toArray(new AlertItem[items.size()]), separator);
	}

	/**
	 * Joins names with the separator and then a space: "a" and "b" with ',' give "a, b". An empty
	 * array gives "". Leading items with empty names add no separator, because the separator is
	 * added only once the result is non-empty.
	 */
	public static String joinItems(AlertItem[] items, char separator) {
		final StringBuilder result = new StringBuilder();

		for (final AlertItem item: items) {
			if (result.length() > 0) {
				result.append(separator);
				result.append(' ');
			}
			
			result.append(item.getName());
		}

		return result.toString();
	}
}
