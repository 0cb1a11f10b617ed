package com.norvetro.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder, registered in
 * robolectric.properties. On the JVM establish() gives no descriptor and the String forms of
 * addAddress/addRoute/addDnsServer need libcore; here they are accepted and establish() returns
 * the read end of a pipe whose write end is closed: an interface on which no packet arrives.
 */
@Implements(VpnService.Builder.class)
public class TunDevice {
    @RealObject private VpnService.Builder real;

    /**
     * Accepts any address; Android's Builder throws IllegalArgumentException on an invalid one.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
