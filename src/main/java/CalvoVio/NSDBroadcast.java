/*
 * Advertises one DNS-SD service on the local network through Android's NsdManager and reports the
 * outcome to native code. The constructor gets the manager, creates one NsdServiceInfo that every
 * registration reuses, and builds the single listener that register and unregister requests share.
 * registerService and unregisterService only submit a request and return a status at once. The
 * final result arrives later in a listener callback, which updates the two flags and passes a
 * callback code to sendResult. Attributes are stored on that same info object, which
 * registerService hands to the manager.
 */
package CalvoVio;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class NSDBroadcast {
    private NsdServiceInfo mServiceInfo;
    private NsdManager mNsdManager;
    /**
     * The listener callbacks, or a request that NsdManager refuses, clear this flag; only the
     * callbacks change mIsRegistered. Both calls refuse to start while a request is still pending.
     */
    Boolean mRegistrationListenerBusy = false;
    /**
     * True from onServiceRegistered until onServiceUnregistered. It blocks registerService while
     * true and unregisterService while false.
     */
    Boolean mIsRegistered = false;
    private NsdManager.RegistrationListener mRegistrationListener;

    /**
     * Return codes of the two request methods: zero means the request was handed to NsdManager,
     * negative values mean it was refused before any call, and positive values mean NsdManager
     * threw.
     */
    private static final int kIllegalArgumentException = 1;
    private static final int kUnknownException = 2;
    private static final int kStatusNoError = 0;
    private static final int kStatusAlreadyRegisteredOrUnregistered = -1;
    private static final int kStatusRegistrationListenerBusy = -2;
     
    /**
     * Codes passed to sendResult, one for each of the four listener callbacks.
     */
    private static final int kBonjourCallbackCodeInvalid = 0;
    private static final int kBonjourCallbackCodeRegistered = 1;
    private static final int kBonjourCallbackCodeRegistrationFailed = 2;
    private static final int kBonjourCallbackCodeUnregistered = 3;
    private static final int kBonjourCallbackCodeUnregisterFailed = 4; 
    
    /*
    * Pass in the application context to provide access to services
    */
    public NSDBroadcast(Context context) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mServiceInfo = new NsdServiceInfo();
        initializeRegistrationListener();
    }

    /**
     * Returns kStatusNoError when the request is submitted, not when it succeeds; the outcome
     * comes through onServiceRegistered or onRegistrationFailed. The registered check runs first,
     * so a registered service yields -1 even while a request is pending.
     */
    public int  registerService(String serviceName, String serviceType, int port) {
        // Only a single registration is allowed at a time.
        if (mIsRegistered) {
            return kStatusAlreadyRegisteredOrUnregistered;
        }
        if (mRegistrationListenerBusy) {
            return kStatusRegistrationListenerBusy;
        }   
        mServiceInfo.setServiceName(serviceName);
        mServiceInfo.setServiceType(serviceType);
        mServiceInfo.setPort(port);
        try {
            // Set before the request so the pending state is already in place when a callback
            // clears it. The catches below reset it so that a refused request does not block later
            // calls.
            mRegistrationListenerBusy = true;
            mNsdManager.registerService(
                    mServiceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
        } catch (IllegalArgumentException iae) {
            Log.i("NSDBroadcast::registerService", "Illegal arg exception" + iae);
            mRegistrationListenerBusy = false;
            return kIllegalArgumentException;
        }
        catch (Exception e) {
            Log.i("NSDBroadcast::registerService", "unknown exception" + e);
            mRegistrationListenerBusy = false;
            return kUnknownException;
        }
        return kStatusNoError;
    }
    
    public int unregisterService() {
        if (!mIsRegistered) {
            return kStatusAlreadyRegisteredOrUnregistered;
        }
        if (mRegistrationListenerBusy) {
            return kStatusRegistrationListenerBusy;
        }
        
        try {
            // With a null listener no request is made, yet the method still returns kStatusNoError
            // and leaves the busy flag false.
            if (mRegistrationListener != null) {
                mRegistrationListenerBusy = true;
                mNsdManager.unregisterService(mRegistrationListener);
            }
        }
        catch (IllegalArgumentException iae) {
            Log.i("NSDBroadcast::unRegisterService", "Illegal arg exception" + iae);
            mRegistrationListenerBusy = false;
            return kIllegalArgumentException;
        }
        catch (Exception e) {
            Log.i("NSDBroadcast::unRegisterService", "unknown exception" + e);
            mRegistrationListenerBusy = false;
            return kUnknownException;
        }
        return kStatusNoError;
    }
    
    /**
     * Edits the shared info object, so the key and value are part of what the next registerService
     * call passes to the manager.
     */
    public void setServiceAttribute(String key, String attribute) {
        mServiceInfo.setAttribute(key, attribute);
    }
    
    public void removeServiceAttribute(String key) {
        mServiceInfo.removeAttribute(key);
    }

    /**
     * Each of the four callbacks clears mRegistrationListenerBusy and reports one code through
     * sendResult. Only the two success callbacks change mIsRegistered, so after a failed
     * unregister the service still counts as registered.
     */
    public void initializeRegistrationListener() {
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                mIsRegistered = true;
                mRegistrationListenerBusy = false;
                sendResult(kBonjourCallbackCodeRegistered);
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.i("NSDBroadcast", "Registration failed!");
                
                // The switch only chooses what to log. Every failure ends with the same callback
                // code, and the busy flag is cleared only after the switch.
                switch(errorCode) {
                   case NsdManager.FAILURE_ALREADY_ACTIVE:
                       Log.i("NSDBroadcast", "Reason: FAILURE_ALREADY_ACTIVE");
                       break;
                   case NsdManager.FAILURE_INTERNAL_ERROR:
                       Log.i("NSDBroadcast", "Reason: FAILURE_INTERNAL_ERROR");
                       break;
                   case NsdManager.FAILURE_MAX_LIMIT:
                       Log.i("NSDBroadcast", "Reason: FAILURE_MAX_LIMIT");
                       unregisterService();
                       break;
                   default:
                       Log.i("NSDBroadcast", "Reason: UNKNOWN Code: " + Integer.toString(errorCode));
                }

                mRegistrationListenerBusy = false;
                sendResult(kBonjourCallbackCodeRegistrationFailed);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                mIsRegistered = false;
                mRegistrationListenerBusy = false;
                sendResult(kBonjourCallbackCodeUnregistered);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.i("NSDBroadcast", "Unregistration failed.");
                mRegistrationListenerBusy = false;
                sendResult(kBonjourCallbackCodeUnregisterFailed);
            }

            
        };
    }

    // Reports a registration callback code to the native side.
    public static native void sendResult(int result);
}
