/*
 * Runs NSDBroadcast against Robolectric's NsdManager shadow and prints each step, with inputs
 * taken from system properties. Attributes are set and removed first, so they go out with the
 * registration. The registration is then looked up in the shadow by name and type, and the service
 * is unregistered. Last, it prints the result codes that the shadow collected.
 */
package CalvoVio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Drives NSDBroadcast as the native host does and prints one line a step. Run it with
 * mvn -q test -Dtest=NSDBroadcastExample [-Dservice.name=... -Dservice.type=... -Dservice.port=...
 * -Dservice.attributes=k1=v1,k2=v2 -Dservice.remove=k2].
 */
@RunWith(RobolectricTestRunner.class)
public class NSDBroadcastExample {
    @Test
    public void run() {
        String name = System.getProperty("service.name", "Kitchen");
        String type = System.getProperty("service.type", "_ipp._tcp");
        // A non-numeric service.port makes parseInt throw NumberFormatException before anything is
        // registered.
        int port = Integer.parseInt(System.getProperty("service.port", "631"));
        String attributes = System.getProperty("service.attributes", "rp=printers/kitchen,note=2F");
        String remove = System.getProperty("service.remove", "note");

        Context context = RuntimeEnvironment.getApplication();
        NSDBroadcast broadcast = new NSDBroadcast(context);
        for (String pair : attributes.split(",")) {
            if (!pair.isEmpty()) {
                // The limit of 2 keeps any later '=' in the value, so "rp=a=b" sets rp to "a=b",
                // while a bare "flag" passes a null value.
                String[] keyValue = pair.split("=", 2);
                broadcast.setServiceAttribute(keyValue[0], keyValue.length > 1 ? keyValue[1] : null);
            }
        }
        // Removals run after every set, so with the defaults "note" is set and then dropped, and
        // only rp is published.
        for (String key : remove.split(",")) {
            if (!key.isEmpty()) {
                broadcast.removeServiceAttribute(key);
            }
        }
        System.out.println("registerService: " + broadcast.registerService(name, type, port));

        ShadowNsdManager nsdManager = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(name);
        key.setServiceType(type);
        // The listener is null when nothing was registered under this name and type, for instance
        // when registerService returned a non-zero code, and then "published: null" is printed.
        NsdManager.RegistrationListener listener = nsdManager.getRegistrationListener(key);
        System.out.println("published: "
                + (listener == null ? null : nsdManager.getRegisteredServiceInfo(listener)));

        System.out.println("unregisterService: " + broadcast.unregisterService());
        // With the defaults this prints [1, 3], the codes that the tests expect after one
        // registration and one unregistration.
        System.out.println("sendResult: " + ShadowNSDBroadcast.getResults());
    }
}
