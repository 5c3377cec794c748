package pl.meldabex.wsiiz;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends PortalTestBase {

    @Test
    public void studentLoginOpensMainWithNameAndAlbum() {
        MainActivity main = login(true, "12345", "anna123");
        waitFor(() -> ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.barTitle)).getText().length() > 0);
        assertEquals("Anna Nowak, 12345", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.barTitle)).getText().toString());
    }
}
