/*
 * Activity that adds nothing to BaseActivity beyond calling its onCreate.
 */
package net.selnelia;

import android.os.Bundle;

public class CartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
