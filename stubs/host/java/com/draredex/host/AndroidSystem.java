package com.draredex.host;

/*
 * Stand-in for the Android system's part around the app (activity manager, service start and bind,
 * TabHost content, alarm delivery, package signature, Contacts provider), on the Robolectric host.
 * It does what the system does on a device and nothing of the app's own work.
 *
 * API (all static, main thread of a Robolectric test):
 *   app()                      the application.
 *   boot()                     once per test, first: resets this class, ends the last test's timers (a new
 *                              process), gives the package its signing certificate and install time, registers
 *                              the Contacts provider stand-in.
 *   settle()                   runs the system until nothing is pending: idles the main looper and the
 *                              app's background loopers (IntentService), waits for AsyncTasks, starts
 *                              every service recorded by startService (onStartCommand on the one running
 *                              instance), starts the activities the app started, starts the content of the
 *                              current tab of the top TabActivity, destroys finished activities
 *                              (resuming the one below), keeps the activity manager's running task
 *                              (getRunningTasks) in step with the activities, and lays out the screen's
 *                              windows that no window manager lays out (tab and ActivityGroup contents).
 *                              Does not advance the clock.
 *   restoreAccount(brand, user, pin, password)  the device restores the app's data (its preferences)
 *                              with a standard account of that brand (user null: the brand alone).
 *   advance(ms)                moves the clock on (delayed posts run), then settle().
 *   launchHome()               starts the manifest's launcher activity (MAIN/LAUNCHER) and settles.
 *   launch(intent)             starts an activity as the system would and settles; returns it.
 *   top()                      the activity in front (null when none is left).
 *   current()                  what the user looks at: top(), or the current tab's / ActivityGroup's child.
 *   selectTab(index)           the user picks tab index of the top TabActivity; its content is started.
 *   service(cls)               the running instance of a service class, created (and its binder
 *                              registered for bindService) if none runs.
 *   broadcast(intent)          the system sends a broadcast (to manifest and registered receivers); settles.
 *   fireAlarm()                the next scheduled alarm fires: the clock moves to its time, its PendingIntent
 *                              is delivered, then settle(). Returns the alarm's intent, or null when none.
 *   addContact(name, number, type, number, type...)  a contact in the device's Contacts (Phone.TYPE_*);
 *                              returns its id; observers of the contacts URIs are notified.
 *   screenTexts()              texts of the visible views of current() and its parents' screens.
 *   texts(view)                texts of the visible TextViews under a view.
 *   startedIntents()           every activity intent the system received from the app, in order.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AndroidSystem {

    // a self-made signing certificate (X.509, DER)
    private static final String CERT = "MIIBSTCB8KADAgECAgkAvE1/PZQhMLIwCgYIKoZIzj0EAwIwGDEWMBQGA1UEAxMNRHJhcmVkZXggVGVzdDAgFw0y"
            + "NjEyMTMwMzM1NDBaGA8yMTI2MTExOTAzMzU0MFowGDEWMBQGA1UEAxMNRHJhcmVkZXggVGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEH"
            + "A0IABLTbjsw2jX47uwsu3ne07qAZV3vNvIw0yauEhdD+IHhJ4J5QnlcMigDoe3wPlwVsRbJ7/hkk5San+sfia2JkFr6jITAfMB0GA1Ud"
            + "DgQWBBTDS0VyxDTNi9dAVo/1CAoa0sykBzAKBggqhkjOPQQDAgNIADBFAiAzxBVf6RdRdZLvgOwyMy21XGmehJo4cXWJQrplg+abEwIh"
            + "AKnwNk7H6qYytm0O/rIE79GsGMgNlmV3fPmzXWkGgSUV";

    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();
    private static final List<ActivityController<?>> stack = new ArrayList<>();
    private static final Set<Activity> stopped = new HashSet<>();
    private static final List<Intent> started = new ArrayList<>();
    private static final Map<Activity, String> shownTabs = new HashMap<>();
    private static ContactsProvider contacts;
    private static AsyncTasks tasks;

    private AndroidSystem() {
    }

    /** AsyncTask's serial executor, counting what is still to run. */
    private static final class AsyncTasks implements java.util.concurrent.Executor {
        final AtomicInteger pending = new AtomicInteger();
        final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AsyncTask");
            t.setDaemon(true);
            return t;
        });

        @Override
        public void execute(Runnable r) {
            pending.incrementAndGet();
            thread.execute(() -> {
                try {
                    r.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void boot() {
        services.clear();
        startIds.clear();
        stack.clear();
        stopped.clear();
        started.clear();
        shownTabs.clear();
        if (tasks != null) tasks.thread.shutdownNow();
        endTimers();
        tasks = new AsyncTasks();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Application app = app();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(Base64.decode(CERT, Base64.DEFAULT))};
        info.firstInstallTime = info.lastUpdateTime = now();
        GsipEngine.reset();
        com.draredex.service.DraredexVoip.in_call = 0; // a new process: the app's static call state starts clear
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
    }

    /** The last process's java.util.Timer threads end with it, as Timer.cancel ends them (argLine opens java.util). */
    private static void endTimers() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().equals("java.util.TimerThread")) continue;
            Object queue = ReflectionHelpers.getField(t, "queue");
            synchronized (queue) {
                ReflectionHelpers.setField(t, "newTasksMayBeScheduled", false);
                ReflectionHelpers.callInstanceMethod(queue, "clear");
                queue.notify();
            }
        }
    }

    public static void restoreAccount(String brand, String user, String pin, String password) {
        Application app = app();
        android.content.SharedPreferences.Editor data = app.getSharedPreferences("gplexpbx", 0).edit()
                .putString(app.getString(com.draredex.goongoon.R.string.brand_code), brand);
        if (user != null) {
            data.putString(app.getString(com.draredex.goongoon.R.string.user_name), user)
                    .putString(app.getString(com.draredex.goongoon.R.string.auth_id), pin)
                    .putString(app.getString(com.draredex.goongoon.R.string.password), password);
        }
        data.commit();
    }

    private static long now() {
        return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    }

    // ---- services

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<?> c = services.get(cls);
        // Here a lookup creates the service and calls onBind at once. The system calls onBind only
        // when a client binds.
        if (c == null) {
            Intent intent = new Intent(app(), cls);
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
            IBinder binder = c.get().onBind(intent);
            if (binder != null) {
                ComponentName name = new ComponentName(app(), cls);
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
                shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
            }
        }
        return (T) c.get();
    }

    @SuppressWarnings("unchecked")
    private static boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            any = true;
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service(cls);
            int id = startIds.merge(cls, 1, Integer::sum);
            services.get(cls).withIntent(intent).startCommand(0, id);
        }
        return any;
    }

    // ---- activities

    public static Activity launchHome() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public static Activity launch(Intent intent) {
        Activity a = deliver(intent);
        settle();
        return a;
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public static List<Intent> startedIntents() {
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Activity deliver(Intent intent) {
        started.add(intent);
        // An intent for another package, or one with no component, is recorded but starts nothing.
        // The system would resolve it and start that activity.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
            return null;
        }
        Class<? extends Activity> cls;
        ActivityInfo info;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (Exception e) {
            throw new IllegalStateException("not an activity of the manifest: " + intent, e);
        }
        // Only REORDER_TO_FRONT, SINGLE_TOP and a singleTop launch mode reuse an activity here.
        // Unlike the system, CLEAR_TOP, NEW_TASK, singleTask and singleInstance are ignored.
        int flags = intent.getFlags();
        ActivityController<?> reuse = null;
        for (ActivityController<?> c : stack) {
            boolean isTop = c == stack.get(stack.size() - 1);
            if (c.get().getClass() == cls && !c.get().isFinishing()
                    && ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                    || (isTop && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)))) {
                reuse = c;
            }
        }
        Activity previous = top();
        if (reuse != null) {
            if (reuse.get() != previous) {
                pauseTop();
                stack.remove(reuse);
                stack.add(reuse);
                reuse.newIntent(intent);
                resumeTop();
                stop(previous);
            } else {
                reuse.newIntent(intent);
            }
            return reuse.get();
        }
        pauseTop();
        ActivityController<?> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        stop(previous);
        return c.get();
    }

    private static void pauseTop() {
        Activity t = top();
        if (t != null && t.isResumed()) stack.get(stack.size() - 1).pause();
    }

    private static void stop(Activity a) {
        for (ActivityController<?> c : stack) {
            if (c.get() == a && !stopped.contains(a)) {
                c.stop();
                stopped.add(a);
            }
        }
    }

    private static void resumeTop() {
        if (stack.isEmpty()) return;
        ActivityController<?> c = stack.get(stack.size() - 1);
        if (stopped.remove(c.get())) c.restart();
        if (!c.get().isResumed()) c.resume();
    }

    private static boolean finishActivities() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<?> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            any = true;
            boolean wasTop = i == stack.size() - 1;
            if (c.get().isResumed()) c.pause();
            stack.remove(i);
            if (wasTop) resumeTop();
            if (!stopped.remove(c.get())) c.stop();
            c.destroy();
        }
        return any;
    }

    private static boolean showCurrentTab() {
        Activity t = top();
        if (!(t instanceof TabActivity) || t.isFinishing()) return false;
        TabActivity tabs = (TabActivity) t;
        ShadowTabHost host = shadowOf(tabs.getTabHost());
        TabHost.TabSpec spec = host.getCurrentTabSpec();
        if (spec == null) return false;
        Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
        if (content == null || spec.getTag().equals(shownTabs.get(tabs))) return false;
        shownTabs.put(tabs, spec.getTag());
        tabs.getLocalActivityManager().startActivity(spec.getTag(), content);
        return true;
    }

    public static Activity selectTab(int index) {
        ((TabActivity) top()).getTabHost().setCurrentTab(index);
        settle();
        return current();
    }

    public static Activity current() {
        Activity a = top();
        while (a instanceof ActivityGroup && ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() != null) {
            a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
        }
        return a;
    }

    // ---- the run loop

    public static void settle() {
        // Unlike a device, the loop gives up silently after 1000 busy rounds and waits at most 10
        // s per round for AsyncTasks. Work still pending then stays pending.
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l == Looper.getMainLooper()) continue;
                ShadowLooper s = shadowOf(l);
                if (l.getThread().isAlive() && !s.isIdle()) {
                    s.idle();
                    busy = true;
                }
            }
            long end = System.currentTimeMillis() + 10000;
            while (tasks.pending.get() > 0 && System.currentTimeMillis() < end) {
                busy = true;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            busy |= startServices();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                deliver(intent);
                busy = true;
            }
            busy |= finishActivities();
            busy |= showCurrentTab();
            busy |= layOut();
            reportTasks();
            if (!busy) return;
        }
    }

    // the activity manager's running task: the app's activities, the front one on top
    private static void reportTasks() {
        // Always reports one task holding every activity, whereas the system can keep several
        // tasks.
        List<ActivityManager.RunningTaskInfo> list = new ArrayList<>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = stack.get(0).get().getComponentName();
            task.topActivity = top().getComponentName();
            task.numActivities = stack.size();
            list.add(task);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(list);
    }

    // the screen's windows that no window manager lays out (ActivityGroup and tab contents) are laid out
    // as a frame would
    private static boolean layOut() {
        boolean any = false;
        for (Activity a = current(); a != null; a = a.getParent()) {
            View decor = a.getWindow().getDecorView();
            if (decor.getParent() == null && !decor.isAttachedToWindow() && decor.isLayoutRequested()) {
                layOut(decor);
                any = true;
            }
        }
        return any;
    }

    private static void layOut(View root) {
        android.util.DisplayMetrics m = app().getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, m.widthPixels, m.heightPixels);
    }

    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    // ---- broadcasts and alarms

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        settle();
    }

    public static Intent fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (next == null || a.getTriggerAtMs() < next.getTriggerAtMs()) next = a;
        }
        if (next == null) return null;
        boolean wall = next.getType() == AlarmManager.RTC || next.getType() == AlarmManager.RTC_WAKEUP;
        long wait = next.getTriggerAtMs() - (wall ? now() : SystemClock.elapsedRealtime());
        if (wait > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        Intent fired = next.operation == null ? null : shadowOf(next.operation).getSavedIntent();
        alarms.fireAlarm(next);
        settle();
        return fired;
    }

    // ---- contacts

    public static long addContact(String name, Object... numbersAndTypes) {
        return contacts.add(name, numbersAndTypes);
    }

    // ---- the screen

    public static List<String> screenTexts() {
        List<String> out = new ArrayList<>();
        List<Activity> chain = new ArrayList<>();
        for (Activity a = current(); a != null; a = a.getParent()) chain.add(0, a);
        if (chain.isEmpty() || chain.get(0) != top()) chain.add(0, top());
        for (Activity a : chain) {
            if (a == null) continue;
            View decor = a.getWindow().getDecorView();
            // a child's window is shown inside its parent's content when the parent added it
            if (a.getParent() != null && decor.getParent() != null) continue;
            out.addAll(texts(decor));
        }
        return out;
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getParent() == null && !root.isAttachedToWindow() && root.isLayoutRequested()) layOut(root);
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
