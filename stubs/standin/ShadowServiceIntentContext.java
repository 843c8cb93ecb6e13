/*
 * Stand-in for the system's check of service intents, which Robolectric makes stricter than
 * Android: as on a device, an implicit service intent is refused only for apps that target
 * Lollipop or later. A Robolectric shadow of android.app.ContextImpl, registered in
 * robolectric.properties; startService is still only recorded.
 */
package standin;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceIntentContext extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // Older targets pass silently here, while Android logs a warning for an implicit service
        // intent.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
