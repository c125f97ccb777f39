package com.melmelix.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the WebView's service-worker controller, which Robolectric does not have. */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerStandIn {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            // Returns null settings, where Android returns the controller's
            // ServiceWorkerWebSettings.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
