/*
 * Drives the feedback form against a local MockWebServer, checking the form-encoded POST body, the
 * toasts for success, failure and blank fields, and that the screen closes once a response
 * arrives. It also launches the home screen through Device to check the exit dialog's three
 * buttons, the two-press back rule, and the intents the popup menu starts.
 */
package com.mellabex.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.mellabex.rainsound.ui.activity.FeedbackActivity;
import com.mellabex.rainsound.ui.activity.HomeActivity;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The feedback form against a local server, the exit dialog and the menu's links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GaplessMediaPlayer.class)
public class FeedbackAndExitTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Retrofit answers on the main thread, as on a device, only where the VM says Dalvik.
        System.setProperty("java.vm.name", "Dalvik");
        server.start();
        // Set only after start, so the URL carries the port the server actually bound.
        System.setProperty("feedback.url", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test frees the port and discards any unused queued responses.
        server.shutdown();
    }

    private static void run(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static FeedbackActivity submit(String feedback, String name, String email) {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.feedback_input)).setText(feedback);
        ((EditText) form.findViewById(R.id.name_input)).setText(name);
        ((EditText) form.findViewById(R.id.email_input)).setText(email);
        // The click only starts the request; the answer is handled later, which is why awaitFinish
        // polls.
        form.findViewById(R.id.submit_button).performClick();
        return form;
    }

    private static void awaitFinish(FeedbackActivity form) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s of real time, idling the main looper
        // each round so a callback posted from another thread can run and finish the activity.
        for (int i = 0; i < 500 && !form.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the bound ran out before the form closed.
        assertTrue(form.isFinishing());
    }

    @Test
    public void filledFormIsPostedAndTheAnswerClosesTheScreen() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        FeedbackActivity form = submit("Lovely rain", "Ann Lee", "ann@example.org");
        // Waits up to 5 s for the request; a null result here would fail at getMethod.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/FORM_ID/formResponse", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // Spaces are encoded as %20 and the at sign as %40 in the body.
        assertEquals("entry.302435211=Lovely%20rain&entry.550505199=Ann%20Lee&entry.264646940=ann%40example.org",
                request.getBody().readUtf8());
        awaitFinish(form);
        assertEquals("Thank you, your feedback was submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureOrAnErrorStatusShowsTheErrorAndCloses() throws Exception {
        // DISCONNECT_AT_START drops the connection with no response at all, covering a transport
        // failure; the 500 below covers an error status, and both must give the same toast and
        // close the form.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        FeedbackActivity form = submit("Lovely rain", "Ann", "ann@example.org");
        awaitFinish(form);
        assertEquals("There was an error!", ShadowToast.getTextOfLatestToast());

        server.enqueue(new MockResponse().setResponseCode(500));
        form = submit("Lovely rain", "Ann", "ann@example.org");
        awaitFinish(form);
        assertEquals("There was an error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyOrBlankFieldMarksAllThreeAndSendsNothing() throws Exception {
        // A field of only spaces counts as empty, and all three inputs get an error even though
        // two are filled.
        FeedbackActivity form = submit("Lovely rain", "   ", "ann@example.org");
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.feedback_input, R.id.name_input, R.id.email_input}) {
            assertTrue(((EditText) form.findViewById(id)).getError().length() > 0);
        }
        assertFalse(form.isFinishing());
        // A 200 ms wait that returns null shows no request reached the server.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    private HomeActivity home;

    private void exitButton(int id) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(id).performClick();
        // Gives the click's posted work time to run before the caller asserts.
        run(100);
    }

    @Test
    public void firstBackShowsTheExitDialogWhoseRateOpensTheStore() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        home.onBackPressed();
        exitButton(R.id.rl_rate);
        // The rate button starts a market URI for the app's own package.
        assertEquals("market://details?id=com.mellabex.rainsound", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitDialogLaterOpensFeedbackAndThenBackNeedsTwoPressesWithinTwoSeconds() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        home.onBackPressed();
        exitButton(R.id.tv_later);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        home.onBackPressed();
        // The first press only shows a toast and keeps the app in the foreground.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // 2100 ms is just past the two-second window, so the next press counts as a first press
        // again and only the press right after it moves the task back.
        run(2100);
        home.onBackPressed();
        assertFalse(shadowOf(home).isTaskMovedToBack());
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    @Test
    public void exitDialogExitGoesToTheBackgroundAndTheDialogComesAgain() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        home.onBackPressed();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        exitButton(R.id.tv_exit);
        assertFalse(first.isShowing());
        assertTrue(shadowOf(home).isTaskMovedToBack());
        home.onBackPressed();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog instance is built each time, and the dismissed one is not reused.
        assertTrue(second != first && second.isShowing());
    }

    private Intent menu(int item) {
        // Opens the popup, clicks the item through the listener the shadow captured, and returns
        // the intent the activity started.
        home.findViewById(R.id.menuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void menuLinksOpenTheirPagesTheMailAndTheShareChooser() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        assertEquals("http://play.google.com/store/apps/developer?id=Sample Apps", menu(R.id.action_more).getDataString());
        assertEquals("https://sites.google.com/view/policy-sample-apps/", menu(R.id.action_privacy).getDataString());

        // The feedback item starts a chooser, so the mail intent itself is read from its
        // EXTRA_INTENT.
        Intent mail = menu(R.id.action_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Feedback for Rain Sound", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Lines end with \r\n; for the model line only the label is checked.
        assertTrue(text, text.contains("Application version: 1.0\r\n")
                && text.contains("Device Build: " + Build.VERSION.RELEASE + "\r\n")
                && text.contains("Device Model: "));

        // The share item is also wrapped in a chooser.
        Intent share = menu(R.id.action_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.mellabex.rainsound"));
    }
}
