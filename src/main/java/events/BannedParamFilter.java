/*
 * Removes listed parameter names from an event Bundle. loadBannedParams fills the name set from
 * settings.b() through toParamSet and turns filtering on only when that set is non-empty.
 * stripBannedParams then deletes each banned key that is present. Each method returns early when
 * E0.a_2.c(...) is true and passes any Throwable to E0.a_2.b instead of throwing it.
 */
package events;

import android.os.Bundle;

import java.util.HashSet;

import org.json.JSONArray;

import z0.Q_2;
import z0.r_2;
import z0.w_2;

public final class BannedParamFilter {
	private static boolean enabled;
	public static final BannedParamFilter INSTANCE = new BannedParamFilter();
	private static HashSet bannedParams = new HashSet<>();

	private BannedParamFilter() {
	}

	public static final void loadBannedParams() {
		if (E0.a_2.c(BannedParamFilter.class)) {
			return;
		}
		try {
			if (enabled) {
				return;
			}
			INSTANCE.fetchBannedParams();
			// An empty list leaves enabled false, so the next call fetches again.
			enabled = !bannedParams.isEmpty();
		} catch (Throwable e) {
			E0.a_2.b(e, BannedParamFilter.class);
		}
	}

	private final void fetchBannedParams() {
		if (E0.a_2.c(this)) {
			return;
		}
		try {
			r_2 settings = w_2.v(com.facebook.i_2.n(), false);
			if (settings == null) {
				return;
			}
			bannedParams = toParamSet(settings.b());
		} catch (Throwable e) {
			E0.a_2.b(e, this);
		}
	}

	private final HashSet toParamSet(final JSONArray params) {
		if (E0.a_2.c(this)) {
			return null;
		} else {
			HashSet set;
			try {
				try {
					set = Q_2.m(params);
					// A null or failing conversion yields an empty set.
					if (set == null) {
						set = new HashSet<>();
					}
				} catch (Exception e) {
					set = new HashSet<>();
				}

				return set;
			} catch (Throwable e) {
				E0.a_2.b(e, this);
				return null;
			}
		}
	}

	public static final void stripBannedParams(final Bundle parameters) {
		if (E0.a_2.c(BannedParamFilter.class)) {
			return;
		}
		try {
			if (enabled && parameters != null) {
				JSONArray removed = new JSONArray();
				for (String key : (HashSet<String>) bannedParams) {
					if (parameters.containsKey(key)) {
						parameters.remove(key);
						removed.put(key);
					}
				}
				// The removed names are stored as a JSON array string under "_bannedParams", e.g.
				// ["a","b"].
				if (removed.length() > 0) {
					parameters.putString("_bannedParams", removed.toString());
				}
			}
		} catch (Throwable e) {
			E0.a_2.b(e, BannedParamFilter.class);
		}
	}
}
