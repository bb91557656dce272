// Stand-in for what Robolectric lacks of Android: registering the audio policy that playback capture builds
// (AudioManager.registerAudioPolicyStatic). Registered for every run in robolectric.properties, it marks the policy
// registered, so an AudioRecord built with setAudioPlaybackCaptureConfig can open its sink; Robolectric's other
// AudioManager behaviour stays.
package standin;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowPolicyAudioManager extends ShadowAudioManager {
    private static final AtomicInteger registrations = new AtomicInteger();

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("playback-capture-" + registrations.incrementAndGet());
        return AudioManager.SUCCESS;
    }
}
