package com.daldatix.io;

import com.google.common.net.InetAddresses;
import com.daldatix.text.DaldatixMatcher;
import com.daldatix.time.TimeSpan;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * IP utility functions.
 *
 */
public class NetworkUtils implements INetworkUtils {

    /**
     * Checks if a given host address is in a given network. Returns 'true' if it does, or 'false' otherwise.
     *
     * @param host
     *            The host address to check.
     * @param network
     *            The networks address.
     * @param subnetMask
     *            The subnet mask of the network.
     * @return true if the given host is in the given network, or false if it is not.
     */
    public boolean isHostInNetwork(InetAddress host, InetAddress network, InetAddress subnetMask) {
        // Each address is read as raw bytes, so an IPv4 host gives 4 bytes and an IPv6 host gives
        // 16, and the length check below depends on that.
        byte[] hostAddress = host.getAddress();
        byte[] networkAddress = network.getAddress();
        byte[] subnetMaskAddress = subnetMask.getAddress();

        // Cannot do any comparison if the addresses are not of the same length.
        // In case host/network/subnetMask don't have the same number of bytes (i.e. one is IPv4 & the other IPv6)
        // false will be returned.
        if ((hostAddress.length != networkAddress.length) || (hostAddress.length != subnetMaskAddress.length)) {
            return false;
        }

        for (int i = 0; i < hostAddress.length; i++) {
            if ((hostAddress[i] & subnetMaskAddress[i]) != networkAddress[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Given the network address and a host address, this method calculates what could be the
     * subnet mask of the network.<br>
     * <br>
     * Please note: this value should not be accepted 100%. This is an aid mechanism that helps during
     * deduction, but is not 'entirely' trustworthy. It is not possible to deduct the same value of the
     * subnet mask of a network just be looking at one IP. For example, a host with the IP address 1.1.1.1 with
     * the network id of 1.1.0.0, can be in a network with a subnet mask of 255.255.0.0 or 255.255.192.0.
     *
     * @param host
     *            The ipv4 address of the host.
     * @param network
     *            The network address.
     * @return The ipv4 subnet mask which we suspect to be correct.
     * @throws UnknownHostException
     *             Iff the resulting byte arrays describing the mask are somehow incorrect.
     */
    public InetAddress calcMaskFromIpAndNetwork(InetAddress host, InetAddress network) throws UnknownHostException {
        byte[] hostAddress = host.getAddress();
        byte[] networkAddress = network.getAddress();
        // The result is always 4 bytes, so this method is IPv4 only. The asserts below are checked
        // only when assertions are enabled.
        byte[] subnetMaskAddress = new byte[4];

        assert hostAddress.length == networkAddress.length;
        assert hostAddress.length == subnetMaskAddress.length;

        // These are the byte masks with zero to eight leading one bits: 0x00, 0x80, 0xC0, 0xE0,
        // 0xF0, 0xF8, 0xFC, 0xFE and 0xFF.
        byte[] possibleMaskBytes = {0, (byte) (1 << 7), (byte) ((1 << 6) + (1 << 7)), (byte) ((1 << 5) + (1 << 6) + (1 << 7)), (byte) ((1 << 4) + (1 << 5) + (1 << 6) + (1 << 7)),
                (byte) ((1 << 3) + (1 << 4) + (1 << 5) + (1 << 6) + (1 << 7)), (byte) ((1 << 2) + (1 << 3) + (1 << 4) + (1 << 5) + (1 << 6) + (1 << 7)), (byte) 0xFE, (byte) 0xFF};

        for (int i = 0; i < hostAddress.length; i++) {
            // The last, widest mask whose result matches wins. Host byte 1 with network byte 0
            // gives 0xFE, and equal bytes give 0xFF.
            for (int j = 0; j < possibleMaskBytes.length; j++) {
                if ((hostAddress[i] & possibleMaskBytes[j]) == networkAddress[i]) {
                    subnetMaskAddress[i] = possibleMaskBytes[j];
                }
            }
            // The mask bits are contiguous: after the first byte that is not 0xFF all bytes are 0.
            if (subnetMaskAddress[i] != (byte) 0xFF) {
                break;
            }
        }

        return InetAddress.getByAddress(subnetMaskAddress);
    }

    public InetAddress calcNetworkFromIpAndMask(InetAddress host, InetAddress mask) throws UnknownHostException {
        byte[] hostAddress = host.getAddress();
        byte[] subnetMaskAddress = mask.getAddress();
        // The result is always 4 bytes. With assertions disabled, an IPv6 argument throws an index
        // exception inside the loop rather than failing an assert.
        byte[] networkAddress = new byte[4];

        assert networkAddress.length == hostAddress.length;
        assert networkAddress.length == subnetMaskAddress.length;

        for (int i = 0; i < networkAddress.length; i++) {
            networkAddress[i] = (byte) (hostAddress[i] & subnetMaskAddress[i]);
        }

        return InetAddress.getByAddress(networkAddress);
    }

    /**
     * <p>
     * Converts an IPv4 {@link InetAddress} to a numeric representation (long) by converting each octet to a number and
     * then adding them.
     * </p>
     * <p>
     * For instance, the IP "1.0.0.5" will be converted into "16777221" using the following calculation:
     *
     * <pre>
     * result = (5 * 1) + (0 * 256) + (0 * 256^2) + (1 * 256^3) = (5 * 1) + (0 * 256) + (0 * 65536) + (1 * 16777216) = 5 + 0 + 0
     * + 16777216 = 16777221
     * </pre>
     * <p>
     * It will result in a number always between 0-4294967295
     * 
     * @param address
     *            an {@link InetAddress} to convert to a numeric representation (long)
     * @return a numeric representation (long) of the IPv4 address
     */
    public static long getIpAddressAsLong(InetAddress address) {
        if (null == address) {
            throw new IllegalArgumentException("address");
        }

        long retval = 0;
        byte[] b = address.getAddress();

        if (null == b || b.length != 4) {
            throw new IllegalArgumentException("IP address must be in IPv4 format.");
        }

        for (int i = 0; i < 4; i++) {
            retval <<= 8;
            // Java bytes are signed, so adding 256 and taking the remainder maps -1 back to 255.
            // The result therefore stays within 0 to 4294967295.
            retval += (b[i] + 256) % 256;
        }

        return retval;
    }

    /**
     * <p>
     * Converts a numeric representation (long) of an IP address to an actual IP address ({@link InetAddress}).
     * </p>
     * <p>
     * For instance, "16777221" will be converted to "1.0.0.5"
     * </p>
     * <p>
     * This method is the inverse of {@link #getIpAddressAsLong(InetAddress)}.
     * 
     * @param longIp
     *            the numeric representation (long) of an IP address
     * @return the actual IP address ({@link InetAddress})
     * @throws UnknownHostException
     *             <p>
     *             The exception would never be thrown by the code, as the code runs a method that checks if address's is
     *             string or byte[] representation. Since this function gets a byte[], the {@link UnknownHostException}
     *             will never be thrown.
     *             </p>
     */
    public InetAddress getIpAddressFromLong(long longIp) throws UnknownHostException {
        return InetAddress.getByAddress(getByteAddressFromLong(longIp));
    }

    public byte[] getByteAddressFromLong(long longIp) {
        byte[] b = new byte[4];
        // Only the low 32 bits of the argument are used. Higher bits, such as the sign extension
        // produced by inverting a mask, are dropped.
        b[0] = (byte) ((longIp & 0xff000000L) >> 24);
        b[1] = (byte) ((longIp & 0x00ff0000L) >> 16);
        b[2] = (byte) ((longIp & 0x0000ff00L) >> 8);
        b[3] = (byte) ((longIp & 0x000000ffL) >> 0);

        return b;
    }


    public String getIpAddressStringFromLong(long longIp) {
        long a = (longIp & 0xff000000L) >> 24;
        long b = (longIp & 0x00ff0000L) >> 16;
        long c = (longIp & 0x0000ff00L) >> 8;
        long d = (longIp & 0x000000ffL) >> 0;

        return new StringBuilder().append(a).append('.').append(b).append('.').append(c).append('.').append(d).toString();
    }

    /**
     * <p>
     * Accepts an IPv4 {@link InetAddress} that describe a network address, and returns what is the wildcard address of
     * this subnet mask.
     * </p>
     * <p>
     * For instance, an {@link InetAddress} of 255.255.255.0 will return an {@link InetAddress} of 0.0.0.255.
     * 
     * @param address
     *            The subnet mask that should be inverted.
     * @return The inverted mask.
     * @throws UnknownHostException
     *             <p>
     *             The exception would never be thrown by the code, as the code runs a method that checks if address's is
     *             string or byte[] representation. Since this function gets a byte[], the {@link UnknownHostException}
     *             will never be thrown.
     *             </p>
     */
    public InetAddress invertNetworkAddress(InetAddress address) throws UnknownHostException {
        long subnetAsLong = getIpAddressAsLong(address);

        // Since this is a subnet mask, we now would like to invert the mask to get the wildcard address of the network.
        long wildCardAsLong = ~subnetAsLong;

        return this.getIpAddressFromLong(wildCardAsLong);
    }

    /**
     * Returns the approproate subnet mask address, given the ipv4 shorthand id, in numeric form. That is, 8 is
     * 255.0.0.0., etc.
     *
     * @param shorthandIdentifier
     *            The shorthand identifier (0-32) inclusive for which we would like to get the mask.
     * @return The InetAddress of the shorthand mask requested.
     */
    public static InetAddress getSubnetMask(int shorthandIdentifier) {
        try {
            switch (shorthandIdentifier) {
            case 0:
                // These are dotted literals, so getByName parses them without a DNS lookup.
                return InetAddress.getByName("0.0.0.0");
            case 1:
                return InetAddress.getByName("128.0.0.0");
            case 2:
                return InetAddress.getByName("192.0.0.0");
            case 3:
                return InetAddress.getByName("224.0.0.0");
            case 4:
                return InetAddress.getByName("240.0.0.0");
            case 5:
                return InetAddress.getByName("248.0.0.0");
            case 6:
                return InetAddress.getByName("252.0.0.0");
            case 7:
                return InetAddress.getByName("254.0.0.0");
            case 8:
                return InetAddress.getByName("255.0.0.0");
            case 9:
                return InetAddress.getByName("255.128.0.0");
            case 10:
                return InetAddress.getByName("255.192.0.0");
            case 11:
                return InetAddress.getByName("255.224.0.0");
            case 12:
                return InetAddress.getByName("255.240.0.0");
            case 13:
                return InetAddress.getByName("255.248.0.0");
            case 14:
                return InetAddress.getByName("255.252.0.0");
            case 15:
                return InetAddress.getByName("255.254.0.0");
            case 16:
                return InetAddress.getByName("255.255.0.0");
            case 17:
                return InetAddress.getByName("255.255.128.0");
            case 18:
                return InetAddress.getByName("255.255.192.0");
            case 19:
                return InetAddress.getByName("255.255.224.0");
            case 20:
                return InetAddress.getByName("255.255.240.0");
            case 21:
                return InetAddress.getByName("255.255.248.0");
            case 22:
                return InetAddress.getByName("255.255.252.0");
            case 23:
                return InetAddress.getByName("255.255.254.0");
            case 24:
                return InetAddress.getByName("255.255.255.0");
            case 25:
                return InetAddress.getByName("255.255.255.128");
            case 26:
                return InetAddress.getByName("255.255.255.192");
            case 27:
                return InetAddress.getByName("255.255.255.224");
            case 28:
                return InetAddress.getByName("255.255.255.240");
            case 29:
                return InetAddress.getByName("255.255.255.248");
            case 30:
                return InetAddress.getByName("255.255.255.252");
            case 31:
                return InetAddress.getByName("255.255.255.254");
            case 32:
                return InetAddress.getByName("255.255.255.255");
            default:
                throw new IllegalArgumentException("shorthandIdentifier must be 0 to 32 (inclusive).");
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("shorthandIdentifier must be 0 to 32 (inclusive).");
        }
    }


    public int getSubnetMaskShorthandId(InetAddress address) {
        int retval = 0;
        byte[] addressBytes = address.getAddress();

        for (byte b : addressBytes) {
            switch (b) {
            // The case labels are cast to byte because switch compares against the signed byte
            // value. Without the cast, 0x80 would be the int 128 and would never match.
            case (byte) 0x80: {
                retval += 1;
                break;
            }
            case (byte) 0xC0: {
                retval += 2;
                break;
            }
            case (byte) 0xE0: {
                retval += 3;
                break;
            }
            case (byte) 0xF0: {
                retval += 4;
                break;
            }
            case (byte) 0xF8: {
                retval += 5;
                break;
            }
            case (byte) 0xFC: {
                retval += 6;
                break;
            }
            case (byte) 0xFE: {
                retval += 7;
                break;
            }
            case (byte) 0xFF: {
                retval += 8;
                break;
            }
            case (byte) 0x00:
                break;

            default:
                throw new RuntimeException("Unexpected mask byte: " + b);
            }
        }

        return retval;
    }

    @Override
    public boolean isPortOpen(InetAddress hostAddress, TimeSpan testTimeout, int port) {
        HookableSocket socket = null;
        try {
            socket = new HookableSocket();
            // The timeout is narrowed to an int number of milliseconds, so very long TimeSpan
            // values overflow.
            socket.connect(new InetSocketAddress(hostAddress, port), (int) testTimeout.toMilliseconds());
            return true;
        } catch (IOException e) {
            // Refused connections, unreachable hosts and timeouts are all reported as the port
            // being closed.
            return false;
        } finally {
            closeQuietly(socket);
        }
    }

    private void closeQuietly(HookableSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Checks whether the given remote port on the given remote host can be reached successfully via a client connection. If
     * the port is open true will be returned and otherwise false. If a proxy related problem occurs while trying to connect a
     * {@link ProxyRelatedIssueException} is thrown.
     *
     * @param destination
     *            The remote host being checked to check if remote port is open.
     * @param port The remote port to check.
     * @param proxyToUse
     *            As the initialized socket implementation being used.
     * @return True if successfully connected to remote port with established connection, false if the connection could
     *         not be completed.
     * @throws ProxyRelatedIssueException
     */
    @Override
    public boolean isPortOpenViaProxy(String destination, int port, SocketImpl proxyToUse) throws ProxyRelatedIssueException {
        HookableSocket s = null;

        try {
            s = new HookableSocket();
            // The SocketImpl has to be swapped in before connect is called, because
            // replaceSocketImpl rejects a socket that is already connected.
            SocketUtils.replaceSocketImpl(s, proxyToUse);
            // The connection attempt times out after one minute.
            s.connect(new InetSocketAddress(destination, port), (int)TimeSpan.fromMinutes(1).toMilliseconds());
            // Port is open.
            return true;
        } catch (ProxyRelatedIssueException e) {
            // The proxy exception is rethrown before the generic catch so that proxy faults are
            // told apart from a closed port. Every other exception counts as a closed port.
            throw e;
        } catch (Exception e) {
            return false;
        } finally {
            if (null != s) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Finds the most significant bit that is turned on in the binary representation of the integer. The index starts at 1! If
     * the integer provided is 0, 0 will be returned. This entire can be thought of like this: Suppose that we need to
     * find the minimum number of bits needed to be used in the binary representation of the given integer.
     * 
     * @param comparisonResult
     * @return the index of the most signifcant bit, starting 1.
     */
    private int findMostSignificantOnBit(int comparisonResult) {
        // For example, 5 (binary 101) gives 3, 0 gives 0, and any negative value gives 32.
        return 32 - Integer.numberOfLeadingZeros(comparisonResult);
    }

    private int getMaskOfLeadingBits(int numberOfbitsTurnedOn) {
        if (0 == numberOfbitsTurnedOn) {
            return 0;
        } else {
            // Java masks an int shift count to 5 bits, so a shift by 32 would leave ~0 unchanged.
            // The zero case is handled separately above for that reason. For example, an argument
            // of 24 gives 0xFFFFFF00.
            return ~0 << (32 - numberOfbitsTurnedOn);
        }
    }
    
    public static final Pattern IPV4_PATTERN = Pattern.compile("(?<![0-9])(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(?![0-9])");
    public static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("(?:[0-9A-Fa-f]{2}[:-]){5}(?:[0-9A-Fa-f]{2})");
    
    public Iterator<String> getIpv4AddressesFromLine(final String line) {
        return new Iterator<String>() {
            DaldatixMatcher matcher = new DaldatixMatcher(IPV4_PATTERN, line);
            // The iterator looks one match ahead. It holds whether a further match exists, so
            // hasNext does not advance the matcher.
            boolean latestFind = matcher.find();
            
            @Override
            public void remove() {
            }
            
            @Override
            public String next() {
                if (!latestFind){
                   throw new NoSuchElementException("No additional matches found.");
                }
                
                String retval = matcher.group(0);
                latestFind = matcher.find();
                
                return retval;
            }
            
            @Override
            public boolean hasNext() {
                return latestFind;
            }
        };
    }
    
    public InetAddress fastInetAddress(String ipAddress){
    	// This parses only literal addresses and never performs a DNS lookup. A host name throws
    	// an IllegalArgumentException.
    	return InetAddresses.forString(ipAddress);
    }
    
    public static InetAddress getInetAddressFromString(String address) {
        try {
            // A host name is resolved through DNS here, which can block.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
    
    public String normalizeMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }

        if (macAddress.isEmpty()) {
            return macAddress;
        }

        // Locale.US keeps the lowercasing independent of the default locale. For example, AA:bb-CC
        // becomes aabbcc.
        return macAddress.toLowerCase(Locale.US)
        		.replaceAll("[:-]", "");
    }
}
