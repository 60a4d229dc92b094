/*
 * Empty common parent for the app's support-library fragments.
 */
package com.fenmeto.photo;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
