package app.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class AddressFormat {

    public static void appendAddress(StringBuilder buffer, SocketAddress address) {
        Preconditions.checkNotNull(buffer, "Buffer");
        Preconditions.checkNotNull(address, "Socket address");
        if (address instanceof InetSocketAddress) {
            InetSocketAddress iaddr = (InetSocketAddress) address;
            InetAddress hostname = iaddr.getAddress();
            buffer.append(hostname != null ? hostname.getHostAddress() : hostname);
            buffer.append(':');
            buffer.append(iaddr.getPort());
        } else {
            // Other address types use their toString.
            buffer.append(address);
        }
    }
}
