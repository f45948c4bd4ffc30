/*
 * Renders a socket address as text into a caller's StringBuilder: IP socket addresses become
 * host:port, and any other kind is appended in its own string form.
 */
package app.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class AddressFormat {

    public static void appendAddress(StringBuilder buffer, SocketAddress address) {
        // A null buffer or address throws IllegalArgumentException through Preconditions before
        // anything is appended.
        Preconditions.checkNotNull(buffer, "Buffer");
        Preconditions.checkNotNull(address, "Socket address");
        if (address instanceof InetSocketAddress) {
            InetSocketAddress socketAddress = (InetSocketAddress) address;
            InetAddress inetAddress = socketAddress.getAddress();
            // An unresolved address has no InetAddress, so the null is appended as "null", giving
            // for example "null:8080".
            buffer.append(inetAddress != null ? inetAddress.getHostAddress() : inetAddress);
            buffer.append(':');
            buffer.append(socketAddress.getPort());
        } else {
            buffer.append(address);
        }
    }
}
