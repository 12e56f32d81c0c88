/*
 * Returns a support FragmentManager for any activity. It tries, in order, a FragmentActivity, an
 * activity implementing IFragmentManagerContainer, and lastly a reflective call to a public
 * no-argument getFragmentManager method.
 */
package com.ralnevan.ww.android.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

import java.lang.reflect.Method;

@PublicAPI
public class FragmentHelper {
	@PublicAPI
	public interface IFragmentManagerContainer {
		FragmentManager getSupportFragmentManager();
	}

	public static FragmentManager getFragmentManagerForActivity (Activity activity) {
		FragmentManager retManager;
		
		if (activity instanceof FragmentActivity) {
			retManager = ((FragmentActivity) activity).getSupportFragmentManager();
		}
		else if (activity instanceof IFragmentManagerContainer) {
			retManager = ((IFragmentManagerContainer) activity).getSupportFragmentManager();
		}
		else {
			try {
				// Logs every public method of the class at debug level, which shows why the lookup
				// below failed.
				Method [] allMethods = activity.getClass().getMethods();
				int k=0;
				for (int m=allMethods.length; k<m; ++k) {
					Logger.debug("FragmentHelper", "Found method " + allMethods[k].toString());
				}
				Logger.debug("FragmentHelper", "Looking for getFragmentManager in class " + activity.getClass().getName());
				Method m = activity.getClass().getMethod("getFragmentManager", (Class[]) null);
				// Casting the result to the support FragmentManager fails for any other return
				// type, and that failure is wrapped below like a missing method.
				retManager = (FragmentManager) m.invoke(activity, (Object[]) null);
			}
			catch (Exception e) {
				// Any reflection or cast failure becomes an unchecked exception that keeps the
				// cause.
				throw new RuntimeException("Couldn't find a way to get a FragmentManager for class " + activity.getClass(), e);
			}
		}
		return retManager;
	}
}
