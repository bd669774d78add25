package net.alrolor.mydating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM pushes and hands them to GcmIntentService, keeping the device awake until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String WAKE_ID = "net.alrolor.mydating.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	/**
	 * Ids start at 1, so the 0 that getIntExtra gives for an intent without the extra never
	 * matches a lock.
	 */
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
		// nextId and the map are shared with completeWakefulIntent, so both go under the same
		// lock.
		synchronized (wakeLocks) {
			int id = nextId++;
			service.putExtra(WAKE_ID, id);
			PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mydating:push");
			// Not reference-counted, so one release frees it.
			lock.setReferenceCounted(false);
			// After 60 s the lock releases itself, even if the service never calls
			// completeWakefulIntent.
			lock.acquire(60 * 1000);
			wakeLocks.put(id, lock);
		}
		context.startService(service);
		setResultCode(Activity.RESULT_OK);
	}

	/** Releases the wake lock taken for this intent; false when it holds none. */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(WAKE_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock lock = wakeLocks.get(id);
			if (lock == null)
				return false;
			lock.release();
			wakeLocks.remove(id);
			return true;
		}
	}
}
