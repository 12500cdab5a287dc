package com.daldatix.server.snmp;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One value read from an agent. A missing binding (a sparse table row) gives null oid and var.
 */
public class SNMPValue {

    /** Counter32, Gauge32, TimeTicks and Counter64: read with toLong. */
    public static final int TYPE_LONG = 0;
    /** OctetString: read with toString or getBytes. */
    public static final int TYPE_OCTET_STRING = 1;
    public static final int TYPE_OID = 2;
    /** Integer32: read with toInteger. */
    public static final int TYPE_INTEGER = 3;
    /** Null, exception values, addresses and anything else. */
    public static final int TYPE_OTHER = 4;

    final OID oid;

    final Variable var;

    public SNMPValue(VariableBinding binding) {
        this(binding == null ? null : binding.getOid(), binding == null ? null : binding.getVariable());
    }

    public SNMPValue(OID oid, Variable var) {
        this.oid = oid;
        this.var = var;
    }

    public int getType() {
        if (var instanceof UnsignedInteger32 || var instanceof Counter64) {
            return TYPE_LONG;
        } else if (var instanceof OctetString) {
            return TYPE_OCTET_STRING;
        } else if (var instanceof OID) {
            return TYPE_OID;
        } else if (var instanceof Integer32) {
            return TYPE_INTEGER;
        }
        return TYPE_OTHER;
    }

    public Long toLong() {
        return var.toLong();
    }

    public Integer toInteger() {
        return var.toInt();
    }

    /**
     * The raw octets of an OctetString value.
     */
    public byte[] getBytes() {
        return ((OctetString) var).getValue();
    }

    /**
     * The variable's own text: a dotted OID, decimal numbers, and hex with ':' for binary octets.
     */
    @Override
    public String toString() {
        return var == null ? null : var.toString();
    }
}
