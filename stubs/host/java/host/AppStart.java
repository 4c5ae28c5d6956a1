/*
 * The start: Robolectric, the Android host here, creates the application from the manifest, then
 * takes the game screen through its lifecycle as the system would. What reaches the native side is
 * printed by NativeSide. Run with `mvn -q test-compile exec:exec@start`.
 */
package host;

import com.ixvetor.myteam2k25.gameactivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        System.out.println("host: application " + RuntimeEnvironment.getApplication().getClass().getName() + " created");
        ActivityController<gameactivity> screen = Robolectric.buildActivity(gameactivity.class);
        System.out.println("host: gameactivity create");
        screen.create();
        System.out.println("host: gameactivity start, resume");
        screen.start().postCreate(null).resume().visible();
        System.out.println("host: gameactivity pause");
        screen.pause();
        System.out.println("host: gameactivity stop, destroy");
        screen.stop().destroy();
        System.out.println("host: done");
    }
}
