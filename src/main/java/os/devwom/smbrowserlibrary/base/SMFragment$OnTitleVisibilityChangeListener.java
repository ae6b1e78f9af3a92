package os.devwom.smbrowserlibrary.base;

/**
 * Receives the fragment and its new toolbar state each time SMFragment.setToolbarVisibility runs.
 */
public interface SMFragment$OnTitleVisibilityChangeListener{
	void onTitleVisibilityChange(SMFragment fragment, boolean visibility);
}
