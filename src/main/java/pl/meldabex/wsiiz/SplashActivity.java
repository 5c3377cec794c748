package pl.meldabex.wsiiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import pl.meldabex.wsiiz.singletons.Constants;

public class SplashActivity extends Activity {
    
	/**
	 * The splash closes when every hold() has been matched by a release(). For now only the 3000
	 * ms delay holds it.
	 */
	private SplashKeeper mKeeper = new SplashKeeper();
	private Handler handler = new Handler();
	private Boolean backPressed = false; 
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        //made to keep splash for 3 seconds 
        mKeeper.hold();
        handler.postDelayed(new Runnable(){
			
			public void run() {
				mKeeper.release();
				
			}
		}, Constants.SPLASH_TIME);
    }

    @Override
    protected void onDestroy()
    {
    	// A screen recreated on rotation posts its own delay; this one must not open the login too.
    	handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() 
    {
    	// The flag stops the delayed release() from opening the login screen after the user has
    	// backed out.
    	backPressed = true;
    	finish();
    }
    
    /**
     * Closes the landing screen and launch the login screen 
     */
    private void closeSplash()
    {
    	Intent intent = new Intent(this, LoginActivity.class);
    	startActivity(intent);
    	finish();
    	overridePendingTransition(0, 0);
    }
    
    /**
     * Class used for time keeping for displaying splash screen
     */
    private class SplashKeeper
    {
    	private int mRefCount = 0;
    	
    	public void hold()
    	{
    		++mRefCount;
    	}
    	
    	public void release()
    	{
    		--mRefCount;
    		// The login screen opens only when the last hold is released and back was not pressed.
    		if ((mRefCount == 0) && (!backPressed))
    		{
    			closeSplash();
    		}
    	}
    }
     
}
