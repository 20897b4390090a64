// Stand-in for the device's boot: the Application that Robolectric starts (robolectric.properties
// `application=`) registers the AndroidKeyStore stand-in before any activity is created.
package stubs

import android.app.Application

class KeystoreStandInApp : Application() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
