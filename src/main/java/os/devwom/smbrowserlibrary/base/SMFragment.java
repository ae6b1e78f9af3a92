/*
 * An abstract fragment that offers an Activity-like API. It has its own intent, title toolbar,
 * findViewById, runOnUiThread, finish, numbered dialogs, key callbacks and a retained object.
 * onCreate, which is final, settles the intent. onCreateView, also final, calls the subclass's
 * onCreateViewSMFragment, which must set the content view through the resId variant. It then
 * stacks an optional default title bar above that content in a vertical layout and wraps the
 * toolbar. The toolbar methods assume onCreateView has already run. Dialogs are separate fragments
 * tagged "dialog"+id, which call back into onCreateDialog, onPrepareDialog and onDismisedDialog.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.widgets.MyToolbarWrapper;

public abstract class SMFragment extends Fragment implements KeyEvent.Callback {
	private static final String LOG_TAG = SMFragment.class.getName(); 
	
	/**
	 * Action of the placeholder intent used when parseIntent rejects the activity's intent, so
	 * getIntent is non-null after onCreate unless setIntent is given null.
	 */
	protected static String FAKE_ACTION = "os.tools.main.FAKE_ACTION";

	private Intent myIntent;
	private View mainView;
	private Handler mHandler;

	private SMFragment$OnTitleVisibilityChangeListener onTitleVisibilityChangeListener=null;

	/**
	 * Set in onDestroyView from onRetainNonConfigurationInstance and handed back by
	 * getLastNonConfigurationInstance. Instance retention lets it outlive the old view.
	 */
	private Object retained = null;
	/**
	 * Read and written only on the main thread, which allowLeave and setAllowLeave check.
	 */
	private boolean allowLeave = true;
	private boolean slowScrollProduced = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With retention, a recreated activity reuses this object and onCreate does not run again,
		// so the resets below happen only on first creation.
		this.setRetainInstance(true);
		allowLeave = true;
		slowScrollProduced = false;
		hasCustomTitle = false;

		Intent intent = getActivity().getIntent();
		// When parseIntent returns false, myIntent keeps any earlier value. On first creation that
		// value is null, so the fake intent is used.
		if (parseIntent( intent )){
			// It's for me ;-)
			myIntent = intent;
		}
		if (myIntent==null) {
			myIntent = new Intent(FAKE_ACTION);
		}
		
		// The handler binds to the thread running onCreate, the main thread, and runOnUiThread
		// posts to it.
		mHandler = new Handler();
	}

	public abstract boolean parseIntent(Intent intent);

	/**
	 * Called by onCreateView, so subclasses must override it and call the four-argument variant.
	 * Otherwise this throws.
	 */
	public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		throw new RuntimeException("Use onCreateViewSMFragment passing resId");
	}

	/**
	 * Inflated with no parent, so the layout's own root parameters are dropped and onCreateView
	 * applies MATCH_PARENT.
	 */
	public final void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resId){
		mainView = inflater.inflate(resId, null);
	}
	
	/**
	 * Forwards to the root layout, which is null before onCreateView.
	 */
	public boolean dispatchTouchEvent(MotionEvent event){
		return rootView.dispatchTouchEvent(event);
	}

	/**
	 * event.dispatch calls this fragment's onKeyDown, onKeyUp and related methods first. Only
	 * unhandled events reach mainView. For example, a MENU key-up is consumed by onKeyUp, while a
	 * MENU key-down returns false here and goes to mainView.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
	    boolean b = event.dispatch(this, null, this);
	    if (b){
	    	return true;
	    }
	    
	    if (mainView!=null){
			return mainView.dispatchKeyEvent(event);
		}
		
		return false;
	}

	public boolean useFloatingMenuOverflowOnHide(){
		return false;
	}

	public boolean useSmallTitle(){
		return false;
	}

	public boolean titleCanBeCollapsed(){
		return false;
	}

	private MyToolbarWrapper toolbar;
	private LinearLayout rootView;

	/**
	 * A non-null layout is wrapped as the toolbar but not added to the root layout, so the
	 * subclass must place it.
	 */
	protected RelativeLayout getToolbarView(){
		return null;
	}

	public void setOnTitleVisibilityChangeListener(SMFragment$OnTitleVisibilityChangeListener l) {
		onTitleVisibilityChangeListener = l;
	}
	
	/**
	 * Needs the toolbar from onCreateView. The listener is told after the toolbar changes.
	 */
	protected void setToolbarVisibility(boolean b) {
		toolbar.setVisibility(b);
		if (onTitleVisibilityChangeListener!=null){
			onTitleVisibilityChangeListener.onTitleVisibilityChange(this, b);
		}
	}

	public final boolean getToolbarVisibility() {
		// Reports visible while no toolbar exists yet.
		return ( toolbar==null ? true : toolbar.getVisibility() );
	}

	protected void setIntent(Intent i){
		myIntent = i;
	}


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onCreateViewSMFragment(inflater, container, savedInstanceState);
		if (mainView==null){
			throw new RuntimeException("No view");
		}
		
		// The root is vertical: the default title bar, if used, on top, then the content filling
		// the rest.
		rootView = new LinearLayout(getBaseContext());
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout view = getToolbarView();
		if (view==null){
			view = (RelativeLayout)inflater.inflate(R.layout.smfragment_title, null);
			rootView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		rootView.addView(mainView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Wraps either the subclass's layout or the inflated title, then sizes it by
		// useSmallTitle.
		toolbar = new MyToolbarWrapper(this, view);
		toolbar.adjustSize( useSmallTitle() );
		
		return rootView;
	}

	boolean hasCustomTitle;

	/**
	 * Searches only the content view, not the toolbar, and throws before onCreateSMFragment view
	 * creation.
	 */
	public final View findViewById(int id) {
		if (mainView==null){
			throw new RuntimeException("No view");
		}
		return mainView.findViewById(id);
	}
	
	/**
	 * Always posts, so r runs later even when called on the main thread.
	 */
	public final void runOnUiThread(Runnable r) {
		mHandler.post(r);
	}

	/**
	 * Returns the host activity, which is null while detached.
	 */
	public Context getBaseContext() {
		return getActivity();
	}
	
	protected void setOnTouchListener(View.OnTouchListener listener) {
		if (mainView==null){
			throw new RuntimeException("No view");
		}
		mainView.setOnTouchListener(listener);
	}
	
	public Intent getIntent(){
		return myIntent;
	}
	
	public void onNewIntent(Intent intent){
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The retained object is captured as the view goes away. The listener is dropped, so a new
		// view needs a fresh registration.
		retained = onRetainNonConfigurationInstance();
		onTitleVisibilityChangeListener=null;
	}

	protected Object onRetainNonConfigurationInstance() {
		return null;
	}

	protected Object getLastNonConfigurationInstance() {
		return retained;
	}

	public boolean showCloseButton(){
		return true;
	}

	protected void setShowCloseButton(boolean b){
		toolbar.setShowCloseButton(b);
	}
	
	/**
	 * Finishes the whole host activity and reports the event as not consumed.
	 */
	public boolean onBackPressed(){
		finish();
		return false;
	}
	
	public final void setTitle(int id){
		toolbar.setTitle(id);
	}
	public final void setTitle(CharSequence charSequence) {
		toolbar.setTitle(charSequence);
	}

	public final void setSubtitle(int id){
		toolbar.setSubtitle(id);
	}

	public final void setSubtitle(CharSequence charSequence) {
		toolbar.setSubtitle(charSequence);
	}

	public final void setTitleColor(int textColor) {
		toolbar.setTitleTextColor(textColor);
	}

	protected final void inflateToolbar(int toolbarRes, Toolbar.OnMenuItemClickListener onMenuItemClick) {
		toolbar.inflateToolbar(toolbarRes, onMenuItemClick);
	}

	protected final void showOverflowMenu() {
		toolbar.showOverflowMenu();
	}

	protected final void hideOverflowMenu() {
		toolbar.hideOverflowMenu();
	}

	protected final void setMenuItemVisibility(int menuItemId, boolean b) {
		toolbar.setMenuItemVisibility(menuItemId, b);
	}

	protected final int getMenuOverflowWidth(){
		return toolbar.getMenuOverflowWidth();
	}

	public void setCloseClickListener(View.OnClickListener close) {
		toolbar.setCloseClickListener(close);
	}

	public void finish(){
		getActivity().finish();
	}

	/**
	 * Same tag scheme as showDialog, for example id 3 becomes "dialog3". An empty transaction is
	 * committed when nothing matches.
	 */
	public final void removeDialog(int id) {
		String tag = "dialog"+id;
		FragmentTransaction fragmentTransaction= getFragmentManager().beginTransaction();
		Fragment currentFragment=getFragmentManager().findFragmentByTag(tag);
		if (currentFragment!=null){
			fragmentTransaction.remove(currentFragment);
		}
		fragmentTransaction.commit();
	}

	/**
	 * Called by the dialog fragment, followed by onPrepareDialog with the same id. Returning null
	 * here is not handled.
	 */
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	protected void onPrepareDialog(int id, Dialog dialog){
	}
	
	/**
	 * Any dialog fragment with the same tag is removed in the same transaction that adds the new
	 * one, so at most one exists per id. executePendingTransactions creates the dialog before this
	 * method returns. Like any commit, this throws IllegalStateException after the activity state
	 * is saved.
	 */
	public void showDialog(int id) {
		String tag = "dialog"+id;
		
		FragmentTransaction fragmentTransaction= getFragmentManager().beginTransaction();
		Fragment currentFragment=getFragmentManager().findFragmentByTag(tag);

		if (currentFragment!=null){
			fragmentTransaction.remove(currentFragment);
		}
		SMFragment$MisDialogos newFragment = new SMFragment$MisDialogos(this);
		Bundle args = new Bundle();
		args.putInt("id", id);
		newFragment.setArguments(args);

		fragmentTransaction.add(newFragment, tag);
		fragmentTransaction.commit();
		getFragmentManager().executePendingTransactions();
	}


	/**
	 * Called from the dialog fragment's onDismiss, after the builder's dismiss hook.
	 */
	public void onDismisedDialog(DialogInterface dialogInterface){
	}

	
	/**
	 * Throws on any thread but the main one.
	 */
	public final synchronized boolean allowLeave() {
    	if (!android.os.Looper.getMainLooper().getThread().equals(Thread.currentThread())){
    		throw new RuntimeException("call allowLeave and setallowLeave only in UI thread");
    	}
		return allowLeave;
	}
	
	protected synchronized void setAllowLeave(boolean b) {
    	if (!android.os.Looper.getMainLooper().getThread().equals(Thread.currentThread())){
    		throw new RuntimeException("call allowLeave and setallowLeave only in UI thread");
    	}
		allowLeave = b;
	}
	
	/**
	 * No thread check here, unlike allowLeave. The lock alone guards this flag.
	 */
	public synchronized void setSlowScrollProduced(boolean b) {
		slowScrollProduced = b;
	}
	public synchronized boolean getSlowScrollProduced() {
		return slowScrollProduced;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * Only MENU is handled: a key-up opens the overflow menu and is consumed. Other keys return
	 * false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean b=false;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
				showOverflowMenu();
	        	b = true;
	        	break;
	    }
	    return b;
	}
    
    public void onSMHide(){
    }
    public void onSMShow(){
    }

	/**
	 * Only the hide-navigation-buttons key re-sizes the toolbar. The key must be non-null, and the
	 * toolbar must exist.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(StaticInterface$PreferencesInterface.MOD_HIDENAVIGATIONBUTTONS)){
			toolbar.adjustSize(useSmallTitle());
		}
	}

	public void onFlingToolbarVisivilityChange(boolean b){
	}

	public boolean leaveNavigationButonsSpace() {
		return false;
	}
}
