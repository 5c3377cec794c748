/*
 * Asks for a PIN and checks it against the "PIN" extra of the launching intent. A match finishes
 * with RESULT_OK, a mismatch puts an error on the input field, and Cancel simply closes.
 */
package pl.meldabex.wsiiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PINActivity extends Activity {

  EditText mPinInput;
  String mPIN = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pin);

    Button closeButton = (Button) findViewById(R.id.buttonCancel);
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    Button buttonOK = (Button) findViewById(R.id.buttonOK);
    buttonOK.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String pin = mPinInput.getText().toString();
        // Exact string comparison, so "1234" and "1234 " do not match.
        if (mPIN.equals(pin)) {
          setResult(RESULT_OK);
          finish();
        } else {
          mPinInput.setError(getString(R.string.PIN_ERROR));
        }
      }
    });

    mPinInput = (EditText) findViewById(R.id.pinInput);
    try {
      // Any failure reading the extra is ignored, leaving mPIN null.
      mPIN = getIntent().getExtras().getString("PIN");
    } catch (Exception exc) {
    }
  }

}
