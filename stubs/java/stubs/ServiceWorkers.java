/*
 * Stand-in for the WebView provider's service-worker controller: Robolectric has no provider, so
 * ServiceWorkerController.getInstance() throws there. Robolectric's WebView runs no service
 * workers, so the client that Capacitor's bridge sets is never asked. Registered for every
 * Robolectric run in robolectric.properties.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        // Returns null where the real controller gives a settings object; the client set below is
        // dropped.
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
