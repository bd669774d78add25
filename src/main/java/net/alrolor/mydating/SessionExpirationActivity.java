/*
 * Shows the session-expired notice in a window sized to its content. The only way out is the OK
 * button, which opens SignInActivity with CLEAR_TOP and SINGLE_TOP; the back key is consumed so it
 * cannot close the screen.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

public class SessionExpirationActivity extends Activity {
	
	Button Ok;
	DisplayMetrics metrics;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_expired);
		this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		Ok = (Button) findViewById(R.id.s_e_okbutton);
		Ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// SINGLE_TOP lets an existing SignInActivity at the top of the stack take this
				// intent instead of a new instance.
				startActivity(new Intent(SessionExpirationActivity.this,SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});
		
		
	}
	
	protected void onNewIntent(android.content.Intent intent) {
		 super.onNewIntent(intent);

	}
	
	@Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes back without finishing, so OK remains the only exit.
        if(keyCode == KeyEvent.KEYCODE_BACK){

          return true;

        }

        return super.onKeyDown(keyCode, event);

    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Re-applies the wrap-content size after a configuration change such as rotation.
		this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		super.onConfigurationChanged(newConfig);
		}

}
