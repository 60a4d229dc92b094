package com.fenmeto.photo;

import android.os.Bundle;

/**
 * Hosts EditorFragment under an action bar with the up arrow; the fragment handles its items.
 */
public class EditorActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, EditorFragment.newInstance())
					.commit();
		}
	}
}
