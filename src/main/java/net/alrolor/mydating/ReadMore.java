package net.alrolor.mydating;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the whole text handed over in the extra "$moretxt".
 */
public class ReadMore extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById. A missing extra gives null, which the
		// TextView shows as empty.
		setContentView(R.layout.readmore);
		((TextView) findViewById(R.id.readmore_text)).setText(getIntent()
				.getStringExtra("$moretxt"));
	}
}
