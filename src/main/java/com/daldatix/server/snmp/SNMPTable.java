package com.daldatix.server.snmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of a table read, in agent order; each row maps the requested column strings (and
 * "InstanceID") to values.
 */
public class SNMPTable {

    private final List<Map<String, SNMPValue>> rows = new ArrayList<>();

    public void add(Map<String, SNMPValue> row) {
        rows.add(row);
    }

    public List<Map<String, SNMPValue>> getRows() {
        return rows;
    }

    public int size() {
        return rows.size();
    }
}
