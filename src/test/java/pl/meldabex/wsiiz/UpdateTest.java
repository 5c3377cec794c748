package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The data update screen, started as Android starts it, against the portal stand-in. */
public class UpdateTest extends PortalTestBase {

    /** Opens the update screen, checks the boxes, taps Update and waits until the run has ended. */
    private static UpdateActivity update(int... boxes) {
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        for (int box : boxes)
            ((CheckBox) screen.findViewById(box)).setChecked(true);
        View button = screen.findViewById(R.id.updateButton);
        button.performClick();
        waitFor(button::isEnabled);
        return screen;
    }

    @Test
    public void updateFetchesTheCheckedDataOneAfterAnother() {
        // The student sign-in is borrowed from StudentScreensTest, so the run has a signed-in
        // student.
        StudentScreensTest.loginAnna();
        UpdateActivity screen = update(R.id.profileCheckbox, R.id.timetableCheckbox, R.id.assessmentsCheckbox, R.id.newsCheckbox);
        for (int info : new int[]{R.id.profileInfo, R.id.timetableInfo, R.id.assessmentsInfo, R.id.newsInfo})
            assertEquals(View.VISIBLE, screen.findViewById(info).getVisibility());
        assertFalse(((CheckBox) screen.findViewById(R.id.assessmentsCheckbox)).isChecked());
    }

    @Test
    public void gradesWithNoTermsEndTheRun() {
        // The portal gives a teacher no terms.
        login(false, "jkowalski", "jan2024");
        UpdateActivity screen = update(R.id.assessmentsCheckbox);
        assertEquals(View.GONE, screen.findViewById(R.id.assessmentsProgressBar).getVisibility());
    }
}
