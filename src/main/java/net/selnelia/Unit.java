/*
 * Units a quantity can be measured in. Each constant carries a full label, a short label and a
 * string-array resource of quantity choices. availableUnits filters the constants by what the
 * current locale defines.
 */
package net.selnelia;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public enum Unit {
	
	/**
	 * Constructor arguments in order: full label resource, short label resource, quantity-choices
	 * array resource.
	 */
	WEIGHT_SMALL(R.string.weight_small, R.string.weight_small_short, R.array.qty_small),
	WEIGHT_MEDIUM(R.string.weight_medium, R.string.weight_medium_short, R.array.qty_large),
	WEIGHT_LARGE(R.string.weight_large, R.string.weight_large_short, R.array.qty_large),
	VOLUME_SMALL(R.string.volume_small, R.string.volume_small_short, R.array.qty_small),
	VOLUME_MEDIUM(R.string.volume_medium, R.string.volume_medium_short, R.array.qty_large),
	VOLUME_LARGE(R.string.volume_large, R.string.volume_large_short, R.array.qty_large),
	PCS(R.string.pcs, R.string.pcs_short, R.array.qty_large);

	Unit(int resourceId, int resourceShort, int quantityResource) {
		labelId = resourceId;
		labelShortId = resourceShort;
		quantityResourceId = quantityResource;
	}

	int labelId;
	int labelShortId;
	int quantityResourceId;
	
	public int getLabel() {
		return labelId;
	}
	
	public int getLabelShort() {
		return labelShortId;
	}
	
	/**
	 * The array is resolved from ctx at call time, so it follows the context's current locale and
	 * configuration.
	 */
	public String[] getQuantityLabels(Context ctx) {
		return ctx.getResources().getStringArray(quantityResourceId);
	}
	
	public static List<Unit> availableUnits(Context context) {
		List<Unit> units = new ArrayList<Unit>();
		for (Unit unit : Unit.values()) {
			// Add the unit only if it is available in this locale
			if (!context.getString(unit.getLabel()).equals("-")) {
				units.add(unit);
			}
		}
		return units;
	}
	
}
