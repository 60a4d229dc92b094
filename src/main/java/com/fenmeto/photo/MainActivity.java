/*
 * The app's starting screen pages between a gallery fragment and a photo fragment, with tabs bound
 * to the pager. Each fragment is built only when the pager asks for that page. The page title
 * comes from string resources. Selecting home finishes the activity.
 */
package com.fenmeto.photo;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

/**
 * The launcher: the gallery page and the camera page in a pager, with their tabs under it.
 */
public class MainActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Position 0 is the gallery. Any other position gets the photo page, so this
				// branch, getPageTitle and getCount must stay in step if pages are added.
				return position == 0 ? GalleryFragment.newInstance() : PhotoFragment.newInstance();
			}

			@Override
			public int getCount() {
				// Must equal the number of pages that getItem and getPageTitle tell apart.
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.tab_gallery : R.string.tab_photo);
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The pages' toolbars show a cancel icon in place of the up arrow; it closes the app.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Other items fall through to the superclass and so to the pages' fragments.
		return super.onOptionsItemSelected(item);
	}
}
