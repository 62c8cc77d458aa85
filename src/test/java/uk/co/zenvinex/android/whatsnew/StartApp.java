package uk.co.zenvinex.android.whatsnew;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubserver.StubApiServer;
import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;

/**
 * Not a test: the host's part of a start. It starts the stub server on loopback, points the app at
 * it through the setting, lets Robolectric create WhatsNewApplication from the manifest, launches
 * TabActivity and prints the screen that shows (a logged-out start shows the login screen).
 * Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() {
        StubApiServer server = new StubApiServer();
        server.start();
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.getUrl());
    }

    @Test
    public void start() throws Exception {
        // Like Android, an activity that finishes in onCreate is not resumed.
        Activity shown = Robolectric.buildActivity(TabActivity.class).create().get();
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
