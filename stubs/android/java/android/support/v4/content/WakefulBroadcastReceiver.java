/*
 * Starts a service while holding a partial wake lock, keyed by an id put on the intent, until
 * completeWakefulIntent releases it.
 */
package android.support.v4.content;

/*
 * Stand-in for the support library's android.support.v4.content.WakefulBroadcastReceiver (later than
 * support-v4 r7, the last one served as a jar): starts a service holding a partial wake lock until the service reports the
 * intent done.
 */

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            // Unlike the support library, which wraps its id back to 1 when it overflows, this
            // stub only increments.
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            if (comp == null) {
                return null;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
            lock.setReferenceCounted(false);
            lock.acquire(60 * 1000);
            wakeLocks.put(id, lock);
            return comp;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.get(id);
            if (lock != null) {
                lock.release();
                wakeLocks.remove(id);
            }
            return true;
        }
    }
}
