/*
 * Client operations on one remote SNMP agent: single values by GET or GETNEXT, subtree columns,
 * table rows, single table cells and whole tables. It also offers typed reads of Long, Integer and
 * OctetString values. start() opens the session and close() releases it, and in
 * AbstractSNMPSession every query needs start() to have run first.
 */
package com.daldatix.server.snmp;

import java.util.List;
import java.util.Map;

public interface SNMPSession {

    public static final String DEFAULT_SNMP_TRANSPORT = "udp";

    public SNMPValue getSingleValue(String oid) throws SNMPException;

    public SNMPValue getNextValue(String oid) throws SNMPException;

    public List<SNMPValue> getColumn(String columnOid) throws SNMPException;

    public Map<String, SNMPValue> getTableRow(String tableOid, int index) throws SNMPException;

    public SNMPValue getTableValue(String tableOid, int index, String leaf) throws SNMPException;

    public List<SNMPValue> getBulk(String oid) throws SNMPException;

    public SNMPTable getTable(String tableOid, String[] columnsOid) throws SNMPException;

    public void close();

    public void start() throws SNMPException;

    public String getOctetString(String oid) throws SNMPException;

    public Integer getInteger(String oid) throws SNMPException;

    public Long getLong(String oid) throws SNMPException;
}
