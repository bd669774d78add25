package net.alrolor.mydating;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ZzAccountDebugTest extends WithSite {
	@Test
	public void dbg() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Signup2Activity two = Robolectric.buildActivity(Signup2Activity.class, new Intent().putExtra("$user_name", "newbie").putExtra("$password", "secret12")).setup().get();
		Spinner c = two.findViewById(R.id.spinner_country);
		for (int i = 0; i < 30; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(50); } catch (Exception e) {}
			if (i == 10) c.setSelection(1);
			System.out.println("DBG " + i + " count=" + c.getCount() + " sel=" + c.getSelectedItemPosition() + " country=" + two._country + " state=" + two._state + " vis=" + two.stateContainer.getVisibility() + " h=" + c.getHeight() + " lr=" + c.isLayoutRequested());
		}
	}
}
