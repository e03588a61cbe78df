package com.norretro;

import android.compat.Compatibility;
import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, registered in robolectric.properties: like a device, it keeps the behaviour of
 * the app's target SDK (29) where Robolectric gives that of the newest.
 */
public class Target29Host {

    private static int targetSdk() {
        // The target SDK from the test application's manifest.
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
    }

    /** Behaviour changes are gated on the target SDK, as the platform gates them. */
    @Implements(Compatibility.class)
    public static class Changes extends ShadowCompatibility {
        private static final long CHANGE_TEXT_TOASTS_IN_THE_SYSTEM = 147798919L;     // from target 30
        private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;   // from target 34

        @Implementation
        protected static boolean isChangeEnabled(long changeId) {
            // Only these two change ids follow the target SDK; every other id keeps Robolectric's
            // answer.
            if (changeId == CHANGE_TEXT_TOASTS_IN_THE_SYSTEM) {
                return targetSdk() >= 30;
            }
            if (changeId == MEDIA_PROJECTION_REQUIRES_CALLBACK) {
                return targetSdk() >= 34;
            }
            return ShadowCompatibility.isChangeEnabled(changeId);
        }
    }

    /** Below target 30 a text toast carries its view, as the platform builds it. */
    @Implements(Toast.class)
    public static class TextToasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Robolectric builds the toast first; the text view is added only below target 30, so
            // getView returns it as it would on a device.
            Toast toast = ShadowToast.makeText(context, text, duration);
            if (targetSdk() < 30) {
                toast.setView(ToastPresenter.getTextToastView(context, text));
            }
            return toast;
        }
    }
}
