/*
 * Prepares Robolectric so activities created with a parent report that parent from their shadow's
 * getParent. enable swaps the static feature-flag object for a fake with the sandbox-activity flag
 * off, then registers a lifecycle callback that runs before every onCreate. Nothing shown undoes
 * either change once it is made.
 */
package com.talrolio.android.nil.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets an ActivityGroup (the online MoboFrame) run its inner activities under Robolectric, with no
 * change of the test's configuration: Android 15's launch asks about SDK-sandbox activities
 * through a system context that Robolectric's ActivityThread doesn't have (the check is turned
 * off), and Robolectric's getParent() gives only what a test set (each inner activity is given
 * its real parent before its onCreate). Call it once per test, before the group starts.
 */
public class InnerActivities {

	public static void enable() {
		FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		// The fake is built around the current flags; only the sandbox-activity flag is set,
		// below.
		FakeFeatureFlagsImpl off = new FakeFeatureFlagsImpl(flags);
		off.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Written back through reflection, so code reading the static field from here on sees the
		// fake.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", off);
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity activity, Bundle state) {
				// mParent is the parent the platform gave this activity and is read by reflection;
				// a top-level activity has none, so its shadow is left as it is.
				Activity parent = ReflectionHelpers.getField(activity, "mParent");
				if (parent != null)
					shadowOf(activity).setParent(parent);
			}

			// These callbacks are abstract in the interface, so each needs a body though nothing
			// is done in it.
			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
