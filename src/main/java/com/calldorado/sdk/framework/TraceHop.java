package com.calldorado.sdk.framework;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One hop of a route trace. toString renders it as "[hop,address,packets,min,max,avg]".
 */
final class TraceHop {
    private final boolean lastHop;
    private final int hopNumber;
    private final String ipAddress;
    private final int packetCount;
    /**
     * No constructor assigns the RTT fields, so they always keep the half-minimum value. toString
     * prints each one as "-16384.0".
     */
    private final double minRttMs = QosDefaults.getHalfMinSentinel();
    private final double maxRttMs = QosDefaults.getHalfMinSentinel();
    private final double avgRttMs = QosDefaults.getHalfMinSentinel();
    private final ConnectionParams testConfig;
    private final boolean useMasking;

    TraceHop(int hopNumber, String ipAddress, int packetCount, boolean isLast, boolean enableMasking, ConnectionParams testConfig)
    {
        lastHop = isLast;
        this.hopNumber = hopNumber;
        this.ipAddress = ipAddress;
        this.packetCount = packetCount;
        useMasking = enableMasking;
        this.testConfig = testConfig;
    }
    private String resolveHostName() {
        // If the lookup fails for any reason, the raw address text is used instead.
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            return UtilityFunctions.getPublicHostAddress(addr);
        } catch(Exception e) {
            return ipAddress;
        }
    }
    private String maskAddress(){
            String maskedIp = null;
            try{
                // A host name here, rather than a literal address, may trigger a DNS lookup.
                InetAddress address = InetAddress.getByName(ipAddress);
                if(address instanceof Inet4Address) {
                    maskedIp = maskIpv4(ipAddress, testConfig.getIpv4Mask());
                } else if(address instanceof Inet6Address) {
                    maskedIp = maskIpv6(ipAddress, testConfig.getIpv6Mask());
                }
            } catch(Exception e){
                Logger.log(LogLevel.WARNING.code, TraceHop.class.getName(), "Error masking address: ", e);
                // Masking never throws to the caller. Parse failures, including a non-numeric mask
                // from maskIpv4 or maskIpv6, fall back to the unmasked address.
                return ipAddress;
            }
            // An address that is neither IPv4 nor IPv6 leaves maskedIp null, and the address is
            // returned unmasked.
            if (maskedIp == null) return ipAddress;
            return maskedIp;
        }

    /**
     * Masks an IPv6 address by keeping only its leading prefix bits.
     *
     * @param ip         - IPv6 address to mask
     * @param maskLevels - prefix in the form "/n" giving the number of leading bits to keep
     */
    static String maskIpv6(String ip, String maskLevels) {
        // Return the address unaltered if no mask is set or the mask keeps the whole address
        if (maskLevels == null || maskLevels.equals(QosDefaults.IPV6_HOST_PREFIX)) {
            return ip;
        }

        // anything not in the correct format, just return the whole address.
        String[] maskParts = maskLevels.split("/");
        if (maskParts.length != 2 || maskParts[1] == null || maskParts[1].isEmpty()) {
            return ip;
        }
        // A non-numeric prefix throws NumberFormatException here. maskAddress catches it and
        // returns the address unmasked.
        int maskLen = Integer.parseInt(maskParts[1]);
        // Zero, negative or full-length prefixes leave the address unchanged.
        if ((maskLen <= 0) || (maskLen >= 128)) {
            return ip;
        }

        // examine address
        InetAddress addr;
        byte[] addrBytes;
        // The masking loop below expects 16 address bytes. maskAddress passes only addresses that
        // parsed as Inet6Address.
        try {
            addr = InetAddress.getByName(ip);
            addrBytes = addr.getAddress();
        } catch (UnknownHostException e) {
            return ip;
        }

        // Create 16 byte mask
        int maskBytes = maskLen / 8;
        int[] maskArr = new int[16];
        for (int i = 0; i < 16; i++) maskArr[i] = 0;
        for (int i = 0; i < maskBytes; i++) maskArr[i] = 0xFF;
        int maskRemainder = maskLen % 8;
        if (maskRemainder > 0) maskArr[maskBytes] = ((0xFF << (8 - maskRemainder)));

        byte[] maskedIp = new byte[16];
        for (int i = 0; i < 16; i++) maskedIp[i] = (byte) (addrBytes[i] & maskArr[i]);
        String maskedResult;
        try {
            // The host-name argument does not affect getHostAddress, which returns the numeric,
            // uncompressed form. For example, "2001:db8:abcd::1" with "/32" gives
            // "2001:db8:0:0:0:0:0:0".
            InetAddress maskedAddress = Inet6Address.getByAddress(addr.getHostAddress(), maskedIp);
            maskedResult = maskedAddress.getHostAddress();
        } catch (UnknownHostException e1) {
            return ip;
        }
        if (maskedResult == null) return ip;

        return maskedResult;
    }

    /**
     * Masks an IPv4 address with a dotted mask.
     *
     * @param ip         - IPv4 address to mask
     * @param maskLevels - dotted mask that is ANDed with each segment of the address
     */
    static String maskIpv4(String ip, String maskLevels) {
        // Return the address unaltered if no mask is set or the mask keeps the whole address
        if (maskLevels == null || maskLevels.equals(QosDefaults.BROADCAST_IPV4_MASK)) {
            return ip;
        }

        // break down mask and ip address
        String[] maskArr = maskLevels.split("\\.");
        String[] ipArr = ip.split("\\.");
        if (maskArr.length != 4 || ipArr.length != 4) {
            return ip;
        }

        // create IP address list
        List<String> masked = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            // A non-numeric part throws NumberFormatException, which maskAddress turns into the
            // unmasked address.
            int seg = Integer.parseInt(maskArr[i]) & Integer.parseInt(ipArr[i]);
            masked.add(String.valueOf(seg));
        }

        // create output string
        String out = "";
        for (int i = 0; i < masked.size(); i++) {
            out += masked.get(i);
            if (i != masked.size() - 1) {
                out += ".";
            }
        }

        return out;
    }

    public boolean isLastHop() {
        return lastHop;
    }

    String getIpAddress() {
        return ipAddress;
    }

    @Override
    public String toString() {

        String ipSegment = ipAddress;

        // Without masking, the address is passed through resolveHostName. With masking, hops past
        // the limit keep the raw address and no lookup is done.
        if (!useMasking) {
            ipSegment = resolveHostName();
         } else {
            // Only hops within the configured mask range are masked.
            int maskLvl = testConfig.getMaskedHopLimit();
            // A limit of 0 or below disables masking for every hop.
            if (maskLvl > 0 && hopNumber <= maskLvl) {
                ipSegment = maskAddress();
            }
        }

        // An address containing '[', ',' or ']' would break the bracket and comma framing, so it
        // is replaced with "-32768".
        if (ipSegment != null && ipSegment.matches(QosDefaults.BRACKET_PATTERN)) {
            ipSegment = QosDefaults.getMinSentinelText();
        }

        // Locale.ENGLISH keeps the digits ASCII whatever the default locale is. %s prints each
        // double RTT in Double.toString form.
        return String.format(Locale.ENGLISH,"[%d,%s,%d,%s,%s,%s]",
                hopNumber, ipSegment, packetCount, minRttMs, maxRttMs, avgRttMs);
    }
}
