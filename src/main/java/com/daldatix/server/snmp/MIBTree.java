package com.daldatix.server.snmp;

import java.util.regex.Pattern;

/**
 * Name to OID lookup. Only numeric dotted OIDs are known (no MIB files are loaded).
 */
public class MIBTree {

    private static final MIBTree INSTANCE = new MIBTree();

    private static final Pattern DOTTED = Pattern.compile("\\.?\\d+(\\.\\d+)*");

    private volatile String lastLookupFailure;

    public static MIBTree getInstance() {
        return INSTANCE;
    }

    /**
     * @return the OID arcs, or null when the name cannot be resolved
     */
    public int[] getOID(String name) {
        if (name == null || !DOTTED.matcher(name).matches()) {
            lastLookupFailure = name;
            return null;
        }
        String[] parts = (name.startsWith(".") ? name.substring(1) : name).split("\\.");
        int[] oid = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                oid[i] = (int) Long.parseLong(parts[i]);
            }
        } catch (NumberFormatException e) {
            lastLookupFailure = name;
            return null;
        }
        return oid;
    }

    public String getLastLookupFailure() {
        return lastLookupFailure;
    }
}
