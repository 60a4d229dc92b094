/*
 * An activity screen that holds the editor. It sets its toolbar as the action bar with an up arrow
 * and adds EditorFragment to the container the first time it is created.
 */
package com.fenmeto.photo;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * Hosts EditorFragment under its toolbar, made the action bar, with the up arrow; the fragment
 * handles its items.
 */
public class EditorActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the fragment by itself, so adding it again
		// would stack a second editor in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, EditorFragment.newInstance())
					.commit();
		}
	}
}
