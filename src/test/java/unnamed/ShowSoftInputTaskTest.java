/*
 * Checks that ShowSoftInputTask, run on a Timer thread 100 ms after scheduling, shows the soft
 * keyboard for a focused EditText. The test polls the shadow InputMethodManager up to 50 times, 20
 * ms apart (about a second), then cancels the timer and asserts.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowSoftInputTaskTest {

    /** a Timer runs the task and the keyboard shows for the field (through UIUtil). */
    @Test
    public void showsKeyboard() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        Timer timer = new Timer();
        timer.schedule(new ShowSoftInputTask(activity, field), 100);
        for (int i = 0; i < 50 && !shadowOf(imm).isSoftInputVisible(); i++) {
            Thread.sleep(20);
        }
        // Cancelling ends the timer thread so it does not outlive the test.
        timer.cancel();
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
