/*
 * Replaces LocalActivityManager under Robolectric: children are built as Robolectric controllers,
 * kept by id, and stepped through lifecycle states by the parent's dispatch calls.
 */
package com.draredex.host;

/*
 * Stand-in for the framework's android.app.LocalActivityManager (the child manager of ActivityGroup and
 * TabActivity), whose startActivity throws inside the framework under Robolectric. Children are built
 * with Robolectric.buildActivity, given their parent before onCreate, kept by id, and follow the
 * parent's lifecycle as the framework's manager makes them (single mode: only the current child is
 * resumed).
 */

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    private static final int CREATED = 2, STARTED = 3, RESUMED = 4, DESTROYED = 5;

    @RealObject
    private LocalActivityManager real;
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    private final Map<String, Integer> states = new HashMap<>();
    private final Set<String> startedOnce = new HashSet<>();
    private String currentId;
    private int state = CREATED;

    private Activity parent() {
        return ReflectionHelpers.getField(real, "mParent");
    }

    private boolean singleMode() {
        return ReflectionHelpers.getField(real, "mSingleMode");
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> old = children.get(id);
        if (old != null && old.getIntent().filterEquals(intent)
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            makeCurrent(id);
            return old.get().getWindow();
        }
        if (old != null) destroyActivity(id, true);
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        ((ShadowActivity) Shadow.extract(c.get())).setParent(parent());
        c.create();
        children.put(id, c);
        states.put(id, CREATED);
        makeCurrent(id);
        return c.get().getWindow();
    }

    private void makeCurrent(String id) {
        if (singleMode() && currentId != null && !currentId.equals(id) && children.containsKey(currentId)) {
            moveTo(currentId, Math.min(state, STARTED));
        }
        currentId = id;
        moveTo(id, state);
        if (parent() instanceof ActivityGroup) {
            ((ShadowActivityGroup) Shadow.extract(parent())).setCurrentActivity(children.get(id).get());
        }
    }

    private void moveTo(String id, int target) {
        ActivityController<? extends Activity> c = children.get(id);
        int s = states.get(id);
        if (s == DESTROYED) return;
        if (target == DESTROYED) {
            if (s == RESUMED) c.pause();
            if (s >= STARTED) c.stop();
            c.destroy();
        } else if (target > s) {
            if (s == CREATED) {
                if (startedOnce.add(id)) c.start().postCreate(null);
                else c.restart();
            }
            if (target == RESUMED) c.resume();
        } else if (target < s) {
            if (s == RESUMED) c.pause();
            if (target == CREATED) c.stop();
        }
        states.put(id, target);
    }

    private void dispatch(int target, boolean all) {
        state = target;
        for (String id : children.keySet()) {
            if (all || !singleMode() || id.equals(currentId)) moveTo(id, target);
        }
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> c = children.get(id);
        if (c == null) return null;
        moveTo(id, DESTROYED);
        children.remove(id);
        states.remove(id);
        startedOnce.remove(id);
        if (id.equals(currentId)) currentId = null;
        return c.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return currentId == null ? null : children.get(currentId).get();
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> c = children.get(id);
        return c == null ? null : c.get();
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected Bundle saveInstanceState() {
        // Always null, whereas the framework returns the children's saved states.
        return null;
    }

    @Implementation
    protected void dispatchResume() {
        dispatch(RESUMED, false);
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        dispatch(STARTED, false);
    }

    @Implementation
    protected void dispatchStop() {
        dispatch(CREATED, true);
    }

    @Implementation
    protected void removeAllActivities() {
        for (String id : new java.util.ArrayList<>(children.keySet())) destroyActivity(id, true);
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        removeAllActivities();
        state = DESTROYED;
    }
}
