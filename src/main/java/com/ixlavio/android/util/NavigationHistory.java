/*
 * Keeps a stack of activity entries, each holding the activity, its intent, extra values and a
 * hash of its class's canonical name. Pushes add to the top; pop and peek both leave the bottom
 * entry in place and return null while one or no entry remains.
 */
package com.ixlavio.android.util;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Stack;

public class NavigationHistory {

	public static class HistoryEntry<V extends Activity> {

		public final Intent intent;

		public final V activity;

		public final Object[] extras;

		/**
		 * hashCode of the activity class's canonical name, or whatever value the caller supplies
		 * through the second constructor.
		 */
		public final int classHash;
		
		protected HistoryEntry(V activity, Intent intent, Object... extras) {
		
			this(activity.getClass().getCanonicalName().toString().hashCode(), activity, intent, extras);
		
		}
		
		protected HistoryEntry(int classHash, V activity, Intent intent, Object... extras) {
			
			this.classHash = classHash;
			
			this.activity = activity;
		
			this.intent = intent;

			this.extras = extras;

		}
	
	}

	private List<HistoryEntry<? extends Activity>> _history = new Stack<HistoryEntry<? extends Activity>>();

	/**
	 * Discards the top entry and returns the one now on top; with [A, B, C] it removes C and
	 * returns B, while with [A] it returns null and keeps A.
	 */
	public HistoryEntry<? extends Activity> popActivityFromHistoryStack() {
		
		if (1 >= _history.size())
			return null;
		
		_history.remove(_history.size() - 1);
		
		return _history.get(_history.size() - 1);

	}

	/**
	 * Returns the top entry without removing it, but null when only one entry remains, matching
	 * the limit in popActivityFromHistoryStack.
	 */
	public HistoryEntry<? extends Activity> peekActivityFromHistoryStack() {

		if (1 >= _history.size())
			return null;

		return _history.get(_history.size() - 1);

	}

	public void clearHistoryStack() {
		_history.clear();
	}

	public void pushActivityToHistoryStack(HistoryEntry<? extends Activity> entry) {
		_history.add(entry);
	}

	public void pushActivityToHistoryStack(Activity activity, Intent intent, Object... extras) {
		_history.add(new HistoryEntry<Activity>(activity, intent, extras));
	}

}
