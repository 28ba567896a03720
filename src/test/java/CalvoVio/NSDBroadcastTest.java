/*
 * Checks NSDBroadcast's return codes, what it publishes through Robolectric's NsdManager shadow
 * and the codes it passes to sendResult. Each test starts with an empty result list and a fresh
 * instance. Registrations are found again by service name and type. Some tests set the
 * package-visible state flags directly to imitate a pending request, or call the registration
 * listener's failure callbacks by hand.
 */
package CalvoVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class NSDBroadcastTest {
    private NSDBroadcast broadcast;
    /**
     * This shadow holds the registrations of the application's NsdManager, so the tests can read
     * back what NSDBroadcast published.
     */
    private ShadowNsdManager nsdManager;

    @Before
    public void setUp() {
        // Robolectric calls no @Resetter of a shadow that its annotation processor did not list.
        ShadowNSDBroadcast.reset();
        Context context = RuntimeEnvironment.getApplication();
        broadcast = new NSDBroadcast(context);
        nsdManager = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
    }

    /**
     * Returns the listener that NSDBroadcast registered for this name and type, or null when none
     * is held.
     */
    private NsdManager.RegistrationListener listenerFor(String name, String type) {
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(name);
        key.setServiceType(type);
        return nsdManager.getRegistrationListener(key);
    }

    @Test
    public void registerServicePublishesAndReportsRegistered() {
        // Code 0 only means that the request was accepted, while the list of codes confirms that 1
        // was already sent when the call returned.
        assertEquals(0, broadcast.registerService("Kitchen", "_ipp._tcp", 631));

        NsdServiceInfo published = nsdManager.getRegisteredServiceInfo(listenerFor("Kitchen", "_ipp._tcp"));
        assertEquals("Kitchen", published.getServiceName());
        assertEquals("_ipp._tcp", published.getServiceType());
        assertEquals(631, published.getPort());
        assertEquals(Arrays.asList(1), ShadowNSDBroadcast.getResults());
    }

    @Test
    public void unregisterServiceWithdrawsAndReportsUnregistered() {
        broadcast.registerService("Kitchen", "_ipp._tcp", 631);

        assertEquals(0, broadcast.unregisterService());
        // A null listener shows that the registration was withdrawn from the shadow.
        assertNull(listenerFor("Kitchen", "_ipp._tcp"));
        assertEquals(Arrays.asList(1, 3), ShadowNSDBroadcast.getResults());
    }

    @Test
    public void attributesGoOutWithTheNextRegistration() {
        broadcast.setServiceAttribute("rp", "printers/kitchen");
        broadcast.setServiceAttribute("note", "2F");
        // Attributes are kept until the next registerService, so a key removed beforehand is never
        // published.
        broadcast.removeServiceAttribute("note");
        broadcast.registerService("Kitchen", "_ipp._tcp", 631);

        NsdServiceInfo published = nsdManager.getRegisteredServiceInfo(listenerFor("Kitchen", "_ipp._tcp"));
        // Attribute values are stored as bytes, so they are turned back into a String to compare
        // them.
        assertEquals("printers/kitchen", new String(published.getAttributes().get("rp")));
        assertFalse(published.getAttributes().containsKey("note"));
    }

    @Test
    public void requestsAreRefusedWhileRegisteredUnregisteredOrPending() {
        // Unregistering returns -1 while nothing is registered, and registering returns -1 while
        // already registered.
        assertEquals(-1, broadcast.unregisterService());
        broadcast.registerService("Kitchen", "_ipp._tcp", 631);
        assertEquals(-1, broadcast.registerService("Hall", "_ipp._tcp", 632));

        broadcast.mRegistrationListenerBusy = true;
        // A busy flag gives -2 whether or not the instance is registered, as the two checks here
        // show.
        assertEquals(-2, broadcast.unregisterService());
        broadcast.mIsRegistered = false;
        assertEquals(-2, broadcast.registerService("Hall", "_ipp._tcp", 632));
    }

    @Test
    public void requestsThatNsdManagerRefusesLeaveTheInstanceUsable() {
        // A null type gives 2. The next call still succeeds, so the refusal left the instance
        // neither busy nor registered.
        assertEquals(2, broadcast.registerService("Kitchen", null, 631));
        assertEquals(0, broadcast.registerService("Kitchen", "_ipp._tcp", 631));

        // NsdManager refuses a listener that it does not hold.
        ShadowNsdManager.reset();
        // Both calls return 1, so a refused unregistration keeps the instance registered and not
        // busy.
        assertEquals(1, broadcast.unregisterService());
        assertEquals(1, broadcast.unregisterService());
    }

    @Test
    public void failureCallbacksReportAndClearThePendingRequest() {
        broadcast.registerService("Kitchen", "_ipp._tcp", 631);
        NsdManager.RegistrationListener listener = listenerFor("Kitchen", "_ipp._tcp");
        NsdServiceInfo published = nsdManager.getRegisteredServiceInfo(listener);

        broadcast.mRegistrationListenerBusy = true;
        // The unregistration failure sends 4 and clears the busy flag but leaves the instance
        // registered, so the next unregistration gives 0 and adds 3.
        listener.onUnregistrationFailed(published, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(Arrays.asList(1, 4), ShadowNSDBroadcast.getResults());
        assertEquals(0, broadcast.unregisterService());

        broadcast.mRegistrationListenerBusy = true;
        listener.onRegistrationFailed(published, NsdManager.FAILURE_INTERNAL_ERROR);
        // Trace: [1] after registering, 4 from the failure, 3 from the accepted unregistration,
        // then 2 from the registration failure.
        assertEquals(Arrays.asList(1, 4, 3, 2), ShadowNSDBroadcast.getResults());
        // The registration failure left the instance unregistered and not busy, so registering
        // again is accepted.
        assertEquals(0, broadcast.registerService("Kitchen", "_ipp._tcp", 631));
    }
}
