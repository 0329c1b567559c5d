/*
 * Does the host's part of starting the app: under Robolectric it installs the platform stand-ins,
 * starts the stand-in server, hands the app its push token, sends the launch intent of the
 * manifest's launcher, follows the activities it starts, and prints what the first screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.AndroidKeyStoreProvider;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        server.pushTo(RuntimeEnvironment.getApplication());
        FirebaseMessagingService.deliverToken(RuntimeEnvironment.getApplication(),
                FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("started " + screen.getSimpleName());
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        System.out.println("The first screen (" + activity.getClass().getSimpleName() + ") shows:");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
