/*
 * Fragment subclass with no members, adding nothing to Fragment.
 */
package app.avatar;

import android.app.Fragment;

public class CuadreStubFragment extends Fragment {
	// Vista vacía
}
