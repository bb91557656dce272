// The start command (README): a broadcast run as a user runs it, with the phone's and the system's part played by
// Phone under Robolectric and the board played by BoardServer. Not a test: `mvn -B test` leaves it out, and
// `mvn -B test -Dtest=StartBroadcast` runs it. Properties: quality, microphone, internalAudio, silent (playback
// silent), seconds, and the second at which to turn the screen (rotate), refuse publishes for 3 s (refuse), lock
// the phone (lock), end the broadcast on the board (boardEnds) or end the screen share (shareEnds); badToken
// launches with a malformed token, and refuseForeground has the system refuse the service's foreground start.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp")
public class StartBroadcast {
    @Test
    public void broadcast() throws Exception {
        Phone.sound(!Boolean.getBoolean("silent"));
        try (Phone phone = new Phone(System.out::println)) {
            String config = phone.board.config("demo-board", System.getProperty("quality", "text"), Boolean.getBoolean("internalAudio"), 600_000);
            if (Boolean.getBoolean("badToken")) config = config.replaceFirst("\"authToken\":\"[0-9]+", "\"authToken\":\"12");
            phone.refuseForeground = Boolean.getBoolean("refuseForeground");
            phone.page("startBroadcast", config, Boolean.getBoolean("microphone"));
            phone.answer(true);
            int seconds = Integer.getInteger("seconds", 12);
            for (int second = 0; second < seconds && !phone.destroyed; second++) {
                if (second == Integer.getInteger("refuse", -1)) phone.board.refusePublishes(3000);
                if (second == Integer.getInteger("rotate", -1)) {
                    System.out.println("host: the screen turns");
                    RuntimeEnvironment.setQualifiers("w2400dp-h1080dp");
                    phone.service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
                }
                if (second == Integer.getInteger("lock", -1)) {
                    System.out.println("host: the phone locks");
                    shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
                }
                if (second == Integer.getInteger("boardEnds", -1)) phone.board.end("demo-board");
                if (second == Integer.getInteger("shareEnds", -1)) {
                    System.out.println("host: the system ends the screen share");
                    phone.consent.stop();
                }
                phone.until(() -> false, 1000);
            }
            if (!phone.destroyed) {
                System.out.println("host: the user taps 停止廣播");
                phone.tapStop();
            }
            phone.until(() -> phone.destroyed, 8000);
            phone.until(() -> false, 1000);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("broadcastStatus(): " + phone.page("broadcastStatus"));
            System.out.println("service destroyed: " + phone.destroyed);
        }
    }
}
