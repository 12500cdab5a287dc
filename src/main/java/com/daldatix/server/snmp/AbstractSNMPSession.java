/*
 * Shared SNMP client logic built on SNMP4J; subclasses supply the Target that sets address,
 * community, version, retries and timeout. start() creates the session's one Snmp instance and
 * transport, and every query and close uses it, so start must run first. Names are resolved to
 * OIDs through MIBTree. Single values are fetched with GET or GETNEXT, columns and rows by walking
 * a subtree with TreeUtils, and whole tables with TableUtils, with results wrapped as SNMPValue
 * objects.
 */
package com.daldatix.server.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public abstract class AbstractSNMPSession implements SNMPSession {

    protected final String remoteHost;

    protected final int port;

    /**
     * Null until start(). It is volatile so that the unlocked first check in start sees an
     * instance fully published by another thread.
     */
    protected volatile Snmp snmp;

    private Object lock = new Object();

    /**
     * Logs under the SNMPSession interface's name, not this class's.
     */
    private final Logger logger = LoggerFactory.getLogger(SNMPSession.class);

    /**
     * Called on every request rather than cached, so subclasses may build a fresh Target each
     * time.
     */
    protected abstract Target getTarget() throws SNMPException;

    public AbstractSNMPSession(String remoteHost, int port) throws SNMPException {
        this.remoteHost = remoteHost;
        this.port = port;
    }

    @Override
    public void start() throws SNMPException {
        if (snmp == null) {
            synchronized (lock) {
                if (snmp == null) {
                    String listen = "0.0.0.0/0";
                    try {
                        AbstractTransportMapping transport;
                        if (getTarget().getAddress() instanceof TcpAddress) {
                            transport = new DefaultTcpTransportMapping(new TcpAddress(listen));
                        } else {
                            transport = new DefaultUdpTransportMapping(new UdpAddress(listen));
                        }
                        snmp = new Snmp(transport);
                        snmp.listen();
                    } catch (IOException e) {
                        throw new SNMPException("Error creating SNMP session", e);
                    }
                }
            }
        }
    }


    /**
     * Resolves the name through the MIBTree singleton and throws MIBLookupException when that
     * yields null. The tree's last lookup failure is added to the message only when it differs
     * from the requested name, so the name is not repeated.
     */
    public static OID getOID(String name) throws MIBLookupException {
        MIBTree mibTree = MIBTree.getInstance();
        int oid[] = mibTree.getOID(name);
        if (oid == null) {
            String msg = "Failed to lookup OID for name=" + name;
            String unfound = mibTree.getLastLookupFailure();
            if (!name.equals(unfound))
                msg += " (last lookup failure=" + unfound + ")";
            throw new MIBLookupException(msg);
        }
        return new OID(oid);
    }

    protected PDU newPDU() {
        return new PDU();
    }

    protected PDU getPDU(String oid, int type) throws MIBLookupException {
        return getPDU(getOID(oid), type);
    }

    /**
     * Builds a request with one binding that carries no value. For GETBULK it asks for up to 10
     * repetitions with no non-repeaters; other types leave those fields unset.
     */
    protected PDU getPDU(OID oid, int type) {
        PDU pdu = newPDU();
        pdu.setType(type);
        if (type == PDU.GETBULK) {
            pdu.setMaxRepetitions(10);
            pdu.setNonRepeaters(0);
        }
        pdu.add(new VariableBinding(oid));
        return pdu;
    }


    /**
     * Appends every binding from every event to values, including bindings from events that report
     * an error. Returns false if any event was an error, so a caller can treat a partial walk as a
     * failure while values still holds what arrived. Requests and bindings are counted only for
     * the debug log.
     */
    private boolean walk(OID rootOID, List<SNMPValue> values) throws SNMPException {
        int requests = 0;
        int vars = 0;
        boolean isError = false;
        TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
        List<TreeEvent> events = treeUtils.getSubtree(getTarget(), rootOID);

        for (TreeEvent e : events) {
            requests++;

            if (e.isError()) {
                isError = true;
                logger.debug(rootOID + " walk: " + e.getErrorMessage(), e.getException());
            }

            VariableBinding vb[] = e.getVariableBindings();
            if (vb != null) {
                vars += vb.length;
                for (VariableBinding aVb : vb) {
                    values.add(new SNMPValue(aVb));
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(rootOID + " walk: " + requests + " requests, " +
                    vars + " vars, avg=" + (vars / requests));
        }
        return !isError;
    }

    /**
     * A null event or a null response throws SNMPException. An error status, or a binding that
     * holds an SNMP exception value, is reported as MIBLookupException.
     */
    private SNMPValue getValue(String name, int type) throws SNMPException {
        PDU request = getPDU(name, type);
        ResponseEvent event;
        try {
            event = snmp.send(request, getTarget());
        } catch (IOException e) {
            throw new SNMPException("Failed to get " + name, e);
        }

        if (event == null) {
            throw new SNMPException("No response for " + name);
        }

        PDU response = event.getResponse();
        // Runs before the error status is read, so a null response fails here as an SNMPException.
        validateResponsePDU(name, response);
        // A v1 agent answers an unknown OID with an error status (noSuchName) rather than an
        // exception value.
        if (response.getErrorStatus() != PDU.noError) {
            throw new MIBLookupException(name + ": " + response.getErrorStatusText());
        }

        VariableBinding var = response.get(0);
        if (var.isException()) {
            throw new MIBLookupException(name + ": " + var.getVariable().toString());
        }

        return new SNMPValue(var);
    }

    /**
     * Overridable hook; this version rejects only a null response.
     */
    protected void validateResponsePDU(String name, PDU response) throws SNMPException {
        if (response == null) {
            throw new SNMPException("No response PDU for " + name);
        }
    }

    @Override
    public SNMPValue getSingleValue(String oid) throws SNMPException {
        return getValue(oid, PDU.GET);
    }

    @Override
    public SNMPValue getNextValue(String oid) throws SNMPException {
        return getValue(oid, PDU.GETNEXT);
    }

    /**
     * Any failure, including a MIBLookupException from getOID, is rethrown as a plain
     * SNMPException with the same message, so callers never see the subclass. A walk with any
     * errored event throws and discards the values it collected.
     */
    @Override
    public List<SNMPValue> getColumn(String columnOid) throws SNMPException {
        List<SNMPValue> values = new ArrayList<>();
        try {
            if (!walk(getOID(columnOid), values)) {
                throw new SNMPException("No response for " + columnOid);
            }
            return values;
        } catch (SNMPException e) {
            throw new SNMPException(e.getMessage(), e);
        }
    }

    @Override
    public SNMPTable getTable(String tableOid, String[] columnsOid) throws MIBLookupException, SNMPException {
        OID oid = getOID(tableOid);
        SNMPTable resTable = new SNMPTable();
        // A column string that starts with the tableOid text is used as a full OID. Otherwise it
        // is appended to a clone of the table OID: table 1.2.3 with column 4 gives 1.2.3.4. The
        // clone is needed because OID.append changes the object it is called on.
        OID[] oids = new OID[columnsOid.length];
        // Create OID representing column oid and pass it to TableUtils
        for (int i = 0; i < columnsOid.length; i++) {
            // Always clone base table OID
            OID clonedOid = (OID) oid.clone();
            if (columnsOid[i].startsWith(tableOid)) {
                oids[i] = new OID(columnsOid[i]);
            } else {
                oids[i] = clonedOid.append(columnsOid[i]);
            }
        }

        TableUtils tableUtils = new TableUtils(snmp, new DefaultPDUFactory());
        // Null lower and upper bounds ask TableUtils for every row of the table.
        List<TableEvent> table = tableUtils.getTable(getTarget(), oids, null, null);
        for (TableEvent te : table) {
            // A wrong-order or timeout event ends the walk and returns the rows gathered so far.
            // Any other error status discards them and returns null, so callers must handle a null
            // table.
            if (te.getStatus() != TableEvent.STATUS_OK) {
                if (te.getStatus() == TableEvent.STATUS_WRONG_ORDER) {
                    logger.debug("Wrong error on table retrieval from. host " +
                            getTarget().getAddress().toString() +
                            ". Partial table retrieved. TableEvent:" + te.getStatus() +
                            ". Error Message: " + te.getErrorMessage());

                    return resTable;
                } else if (te.getStatus() == TableEvent.STATUS_TIMEOUT) {
                    logger.debug("Timeout on table retrieval using community indexing. host " +
                            getTarget().getAddress().toString() +
                            ". TableEvent:" + te.getStatus() +
                            ". Error Message: " + te.getErrorMessage());

                    return resTable;
                } else {
                    logger.debug("Error during table retrieval from host " +
                            getTarget().getAddress().toString() +
                            ". TableEvent:" + te.getStatus() +
                            ". Error Message: " + te.getErrorMessage());

                    return null;
                }
            }

            // The row is added before its columns are checked, so an event with no columns still
            // leaves an empty row in the table.
            Map<String, SNMPValue> row = new HashMap<>();
            resTable.add(row);
            VariableBinding[] responseColumns = te.getColumns();
            if (responseColumns == null) continue;
            {
                // Besides the InstanceID entry, which holds the row index as text, each value is
                // keyed by the caller's column string in request order, not by its full OID.
                OID rowInstanceOid = te.getIndex();
                row.put("InstanceID", new SNMPValue(rowInstanceOid, new OctetString(rowInstanceOid.toString())));
                for (int j = 0; j < responseColumns.length; j++)
                    row.put(columnsOid[j], new SNMPValue(responseColumns[j]));
            }
        }
        return resTable;
    }


    /**
     * Builds the OID from the table, then the index, then the leaf parsed as a dotted suffix:
     * table 1.2.3, index 5 and leaf 2 give 1.2.3.5.2. Unlike getValue, it returns the first
     * binding without checking the error status or whether the binding holds an exception value.
     */
    @Override
    public SNMPValue getTableValue(String tableOid, int index, String leaf) throws SNMPException {
        OID oid = (OID) (getOID(tableOid)).clone();
        oid.append(index);
        oid.append(leaf);
        PDU request = getPDU(oid, PDU.GET);
        ResponseEvent event;
        try {
            event = snmp.send(request, getTarget());
        } catch (IOException e) {
            throw new SNMPException("Failed to get " + tableOid, e);
        }
        if (event == null) {
            throw new SNMPException("No response for " + tableOid);
        }
        PDU response = event.getResponse();
        if (response == null) {
            throw new SNMPException("No response for " + tableOid);
        }
        return new SNMPValue(response.get(0));
    }

    @Override
    public Map<String, SNMPValue> getTableRow(String tableOid, int index) throws SNMPException {
        OID oid = (OID) (getOID(tableOid)).clone();
        oid.append(index);
        Map<String, SNMPValue> map = new HashMap<>();
        List<SNMPValue> column = getColumn(oid.toDottedString());
        for (SNMPValue aColumn : column) {
            map.put(aColumn.oid.toDottedString(), new SNMPValue(aColumn.oid, aColumn.var));
        }
        return map;
    }

    /**
     * Reads with GET and throws SNMPException when the value's type is not TYPE_LONG;
     * getOctetString and getInteger check their own types the same way.
     */
    @Override
    public Long getLong(String oid) throws SNMPException {
        SNMPValue singleValue = getSingleValue(oid);
        if (singleValue.getType() == SNMPValue.TYPE_LONG) {
            return singleValue.toLong();
        }
        throw new SNMPException("oid " + oid + " is not a Long");
    }

    /**
     * Uses the same subtree walk as getColumn; no GETBULK request is built here.
     */
    @Override
    public List<SNMPValue> getBulk(String oid) throws SNMPException {
        return getColumn(oid);
    }

    @Override
    public String getOctetString(String oid) throws SNMPException {
        SNMPValue singleValue = getSingleValue(oid);
        if (singleValue.getType() == SNMPValue.TYPE_OCTET_STRING) {
            return singleValue.toString();
        }
        throw new SNMPException("oid " + oid + " is not an OctetString");
    }

    @Override
    public Integer getInteger(String oid) throws SNMPException {
        SNMPValue singleValue = getSingleValue(oid);
        if (singleValue.getType() == SNMPValue.TYPE_INTEGER) {
            return singleValue.toInteger();
        }
        throw new SNMPException("oid " + oid + " is not an Integer");
    }

    /**
     * An IOException from closing is swallowed, so close never throws it.
     */
    @Override
    public void close() {
        try {
            snmp.close();
        } catch (IOException ignored) {
        }
    }
}
