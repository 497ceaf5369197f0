/*
 * Parses a host:port string, resolves the host to an IP address once at construction, and
 * serializes the result into a compact byte form for a plugin connection. The constructor runs
 * parseHostname, keeps the normalized host:port for getHostname and toString, and stores the
 * resolved IP text. serializeConnectionData later turns that text into raw address bytes. Because
 * resolution happens in the constructor, an unknown host fails there with UnknownHostException.
 */
package com.ixledex.utils.connectiondata;

import com.ixledex.utils.ConnectionType;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PluginConnectionData extends ConnectionData {

    private String hostName = "";
    private String ipAddress = "";
    private final int port;
    private final ConnectionType connectionType = ConnectionType.PLUGIN;
    private final String  pluginConfig;


    private static class HostName {
        private final String hostname;
        private final int port;

        private HostName(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }
    }

    public PluginConnectionData(String hostname, String pluginConfig) throws UnknownHostException {
        HostName hostName = parseHostname(hostname);
        this.hostName = hostName.hostname + ":" + hostName.port;
        port = hostName.port;
        this.pluginConfig = pluginConfig;
        InetAddress address = InetAddress.getByName(hostName.hostname);
        this.ipAddress = address.getHostAddress();
    }

    private static HostName parseHostname(String hostname) {
        String value = hostname.trim();
        int schemeSeparator = value.indexOf("://");
        if (schemeSeparator > 0) {
            value = value.substring(schemeSeparator + 3);
        }

        int portSeparator = value.lastIndexOf(':');
        if (portSeparator <= 0 || portSeparator >= value.length() - 1) {
            throw new IllegalArgumentException("Hostname must use host:port format.");
        }

        String hostPart = value.substring(0, portSeparator).trim();
        int port;
        try {
            port = Integer.parseInt(value.substring(portSeparator + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Hostname must contain a numeric port.", e);
        }

        if (hostPart.isEmpty() || port < 0 || port > 65535) {
            throw new IllegalArgumentException("Hostname must contain a non-empty host and port between 0 and 65535.");
        }
        return new HostName(hostPart, port);
    }

    @Override
    public byte[] serializeConnectionData() {
        byte[] address = getAddressBytes();
        byte[] portData = getPortBytes();
        byte[] data = new byte[1 + address.length + portData.length];
        data[0] = (byte) getConnectionType().ordinal();
        System.arraycopy(address, 0, data, 1, address.length);
        System.arraycopy(portData, 0, data, 1 + address.length, portData.length);
        return data;
    }

    private byte[] getAddressBytes() {
        if (this.ipAddress.indexOf(':') >= 0) {
            // An IPv6 literal gives its 16 bytes; a literal is parsed without a lookup.
            try {
                return InetAddress.getByName(this.ipAddress).getAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException("Invalid address: " + this.ipAddress, e);
            }
        }
        // Otherwise ipAddress is "aaa.bbb.ccc.ddd"
        String[] ipAddressString = this.ipAddress.split("\\.");
        byte[] addressInInt = new byte[ipAddressString.length];
        for(int i = 0 ; i < ipAddressString.length ;i++){
            // Each part is narrowed to a byte, so 192 is kept as the signed value -64 with the
            // same bit pattern.
            addressInInt[i] = (byte)Integer.parseInt(ipAddressString[i]);
        }

        return addressInInt;
    }

    private byte[] getPortBytes() {
        // Low byte first: port 8080 (0x1F90) becomes {0x90, 0x1F}.
        return new byte[] {(byte) this.port, (byte) ((this.port >>> 8) & 0xFF)};
    }

    @Override
    public ConnectionType getConnectionType(){
        return connectionType;
    }

    @Override
    public String getHostname() { return hostName; }

    @Override
    public String getConfig() {return pluginConfig;}

    @Override
    public String toString(){
        return "plugin|" + hostName;
    }
}
