/*
 * Keeps an ordered list of IgnoredAlertItem entries and tells whether a name is ignored by testing
 * it against each item's regex. Lookups by exact regex text or by full-name match scan the list in
 * insertion order and return the first hit, or null. toPersistableString and fromPersistableString
 * round-trip the setting through a Base64 string that holds a Java-serialized list of each item's
 * own persisted string.
 */
package com.daldatix.server.sensor.models.automationpolicy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.IgnoredAlertItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class AutomationPolicyItemIgnoredItemsSetting implements Serializable {
    private static final long serialVersionUID = 7054133655879885816L;

    /**
     * Final and filled in place by the constructors and addIgnoredItem; it keeps insertion order
     * and keeps duplicates.
     */
    private final List<IgnoredAlertItem> items = new ArrayList<>();
    
    @JsonCreator
    public AutomationPolicyItemIgnoredItemsSetting(@JsonProperty("items") List<IgnoredAlertItem> items) {
        // Copies each element into this object's own list, so later changes to the caller's list
        // are not seen; a null list throws NullPointerException from the loop.
        for (IgnoredAlertItem item : items) {
            this.items.add(item);
        }
    }
    
    public AutomationPolicyItemIgnoredItemsSetting(IgnoredAlertItem ... items) {
        for (IgnoredAlertItem item : items) {
            this.items.add(item);
        }
    }

    public void addIgnoredItem(IgnoredAlertItem item) {
        this.items.add(item);
    }

    /**
     * Returns the live list, so callers can change this setting through it.
     */
    public List<IgnoredAlertItem> getItems() {
        if (null != items) {
            return this.items;
        }

        return Collections.emptyList();
    }

    public IgnoredAlertItem getItemByPattern(Pattern pattern) {
        for (IgnoredAlertItem item : getItems()) {
            // Compares regex source text only: an item built from "eth.*" is found by
            // Pattern.compile("eth.*") but not by "eth.+", and flags are ignored.
            if (item.getItemPattern().pattern().equals(pattern.pattern())) {
                return item;
            }
        }

        return null;
    }

    public IgnoredAlertItem getMatchingItem(final String name) {    
        for (IgnoredAlertItem item : getItems()) {
            // matches() needs the whole name to fit: pattern "eth\d" matches "eth0" but not
            // "eth0.1", and the first item in list order wins.
            if (item.getItemPattern().matcher(name).matches()) {
                return item;
            }
        }

        return null;
    }

    public boolean isBeingIgnored(String name) {
        return getMatchingItem(name) != null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AutomationPolicyItemIgnoredItemsSetting)) {
            return false;
        }

        final AutomationPolicyItemIgnoredItemsSetting that = (AutomationPolicyItemIgnoredItemsSetting) o;
        // List equality compares elements pairwise in order, so the same items in a different
        // order make two settings unequal.
        return items != null ? items.equals(that.items) : that.items == null;
    }

    @Override
    public final int hashCode() {
        // Guava hashes the list through a one-element array, which stays consistent with the
        // list-based equals.
        return Objects.hashCode(this.items);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        for (IgnoredAlertItem item : this.items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            
            sb.append(item.getItemPattern().pattern());
        }
        
        return sb.toString();
    }
    
    
    public String toPersistableString() {
        try {
            List<String> stringItems = Lists.newArrayList();
            // Each item supplies its own string form. The list is written with ObjectOutputStream
            // and Base64-encoded, and any failure is rethrown as an unchecked RuntimeException.
            for (IgnoredAlertItem item : items) {
                stringItems.add(item.toPersistableString());
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(stringItems);
            oos.close();

            return Base64.getEncoder().encodeToString(baos.toByteArray());            
        } catch (Exception e) {
            throw new RuntimeException("An unknown error occurred while serializing to string", e);
        }
    }
    
    public static AutomationPolicyItemIgnoredItemsSetting fromPersistableString(String string) {        
        try {
            byte[] decoded = Base64.getDecoder().decode(string);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decoded)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Only ArrayList and String class descriptors are accepted. The writer
                    // produces an ArrayList from Lists.newArrayList, so its output reads back. A
                    // stream naming any other class fails with InvalidClassException, which is
                    // wrapped like every other error in the RuntimeException below.
                    if (!ArrayList.class.getName().equals(name) && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in persisted ignored items");
                    }
                    return super.resolveClass(desc);
                }
            };
            List<String> stringItems = (List) ois.readObject();
            ois.close();

            List<IgnoredAlertItem> items = Lists.newArrayList();
            for (String stringItem : stringItems) {
                items.add(IgnoredAlertItem.fromPersistableString(stringItem));
            }

            return new AutomationPolicyItemIgnoredItemsSetting(items);
        } catch (Exception e) {
            throw new RuntimeException("An unknown error occurred while de-serializing from string", e);
        }
    }    
}
