/*
 * Stand-in for the parts of Android's VpnService.Builder that Robolectric lacks: it records the
 * settings the app gives and establish() hands back a real file descriptor as the tun.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    /** The settings of the last tun established, e.g. "address 10.144.144.2/24". */
    public static volatile List<String> established = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    private final List<String> settings = new ArrayList<>();

    private VpnService.Builder record(String setting) {
        settings.add(setting);
        return real;
    }

    @Implementation protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }
    @Implementation protected VpnService.Builder setMtu(int mtu) { return record("mtu " + mtu); }
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
        return record("address " + address + "/" + prefix);
    }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
        return record("route " + address + "/" + prefix);
    }
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallowed " + packageName);
    }

    @Implementation protected ParcelFileDescriptor establish() throws FileNotFoundException {
        established = new ArrayList<>(settings);
        return ParcelFileDescriptor.open(new File("/dev/null"),
                ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
