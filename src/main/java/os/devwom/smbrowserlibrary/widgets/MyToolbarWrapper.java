/*
 * Wraps a RelativeLayout that holds an appcompat Toolbar and a separate title TextView, and
 * resizes it between a tall expanded bar and a collapsed strip of title height. The constructor
 * reads the fragment's settings and installs a gesture detector on every view already in the
 * layout. It then adds a close button and an overflow button. adjustSize picks between the
 * small-title and normal layouts, and setVisibility expands or collapses the bar. Vertical flings
 * on the bar also call setVisibility. The visible and useSmallTitle fields are shared by all of
 * these; titles go to the Toolbar until adjustSize(true) sends them to the separate title view.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.utils.Misc;

public class MyToolbarWrapper{
    private static final String LOG_TAG = MyToolbarWrapper.class.getName();

    private final ImageButton localMenuOverflow;
    final RelativeLayout toolbar;
    /**
     * Overflow icon turned a quarter turn, shared by every instance: built once from the first
     * small overflow button's drawable, then reused.
     */
    private static Bitmap rotatedOverflow=null;
    private boolean useSmallTitle;
    /**
     * Copied from the fragment at construction; when false, touch-down and fling gestures never
     * resize the bar.
     */
    final boolean canBeMinimiced;

    /**
     * The view must be a RelativeLayout holding toolbar_title, toolbar_toolbar and the two
     * placeholder views, which later lookups expect. Gesture listeners are installed before the
     * buttons are added, so the close and overflow buttons do not get them. The close button is
     * added before the small overflow button, which is placed to its left.
     */
    public MyToolbarWrapper(final SMFragment fragment, View toolbar) {
        if (!(toolbar instanceof RelativeLayout)){
            throw new RuntimeException("Arg must be instanceof toolbar");
        }

        this.canBeMinimiced = fragment.titleCanBeCollapsed();
        this.toolbar=(RelativeLayout)toolbar;
        boolean useFloatingMenuOverflowOnHide = fragment.useFloatingMenuOverflowOnHide();
        setBarsHiddeners(fragment);
        addButtonClose(fragment);
        localMenuOverflow=addMenuOverflow(useFloatingMenuOverflowOnHide);
        leaveNavigationButonsSpace=fragment.leaveNavigationButonsSpace();
    }

    private ImageButton addButtonClose(final SMFragment fragment){
        Context context = toolbar.getContext();
        ContextThemeWrapper mybuttonMenuContextWrapper = new ContextThemeWrapper(context, R.style.smButton_menu_cancel);
        ImageButton buttonClose = new ImageButton(mybuttonMenuContextWrapper);
        buttonClose.setBackgroundResource(Misc.getFromAttribute_ResId(context,R.attr.actionBarItemBackground));

        buttonClose.setId(R.id.title_close);
        buttonClose.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams layoutParamsClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParamsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonClose.setPadding(0, 0, 0, 0);
        layoutParamsClose.height=Misc.getButtonsBarSzH(context);
        // Width 0 hides the button but keeps it in the layout. It gets its natural width only when
        // the fragment wants both a close button and a small title; for example, showCloseButton
        // true with useSmallTitle false still gives width 0.
        layoutParamsClose.width=(!fragment.showCloseButton() || !fragment.useSmallTitle())?0:RelativeLayout.LayoutParams.WRAP_CONTENT;
        toolbar.addView(buttonClose,layoutParamsClose);

        set2TitleSzH(buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Default action finishes the hosting activity; setCloseClickListener replaces it.
                fragment.getActivity().finish();
            }
        });
        return buttonClose;
    }
    public void setCloseClickListener(View.OnClickListener onClickListener){
        toolbar.findViewById(R.id.title_close).setOnClickListener(onClickListener);
    }

    public void setShowCloseButton(boolean showCloseButton) {
        ViewGroup.LayoutParams layoutParamsClose = toolbar.findViewById(R.id.title_close).getLayoutParams();
        // Hides by zero width, as addButtonClose does, so the view stays in the layout and
        // findViewById keeps finding it.
        layoutParamsClose.width=showCloseButton?RelativeLayout.LayoutParams.WRAP_CONTENT:0;
        toolbar.findViewById(R.id.title_close).setLayoutParams(layoutParamsClose);
    }


    /**
     * Both variants open the inner Toolbar's overflow menu when clicked. The floating one is added
     * to the toolbar's parent, and the small one inside the toolbar.
     */
    private ImageButton addMenuOverflow(boolean useFloatingMenuOverflowOnHide){
        ImageButton buttonMenuOverflow;
        if (useFloatingMenuOverflowOnHide){
            buttonMenuOverflow = addFloatingMenuOverflow();

        }else{
            buttonMenuOverflow = addSmallMenuOverflow();
        }

        buttonMenuOverflow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyToolbarWrapper.this.getToolbar().showOverflowMenu();
            }
        });
        return  buttonMenuOverflow;
    }

    public int getMenuOverflowWidth(){
        // View width, so this is 0 until the button has been laid out.
        return this.localMenuOverflow.getWidth();
    }

    /**
     * The button goes into the toolbar's parent, which must itself be a RelativeLayout. It is
     * pushed down by the title height plus the division line height, so it sits just under a bar
     * collapsed to title height.
     */
    private ImageButton addFloatingMenuOverflow(){
        Context context = toolbar.getContext();
        ContextThemeWrapper mybuttonMenuContextWrapper2 = new ContextThemeWrapper(context, R.style.Widget_AppCompat_ActionButton_Overflow);
        ImageButton buttonMenuOverflow = new ImageButton(mybuttonMenuContextWrapper2);
        buttonMenuOverflow.setBackgroundResource(Misc.getFromAttribute_ResId(context,R.attr.actionBarItemBackground));

        RelativeLayout.LayoutParams layoutParamsOverflow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsOverflow.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParamsOverflow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsOverflow.height=Misc.getButtonsBarSzH(context);
        int offset=context.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_title_height);
        offset+=context.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_division_line_height);
        layoutParamsOverflow.topMargin=offset;
        ((RelativeLayout)toolbar.getParent()).addView(buttonMenuOverflow,layoutParamsOverflow);

        set2ButtonsSzH(buttonMenuOverflow);
        return buttonMenuOverflow;
    }

    private ImageButton addSmallMenuOverflow(){
        Context context = toolbar.getContext();
        ContextThemeWrapper mybuttonMenuContextWrapper2 = new ContextThemeWrapper(context, R.style.Widget_AppCompat_ActionButton_Overflow);
        ImageButton buttonMenuOverflow = new ImageButton(mybuttonMenuContextWrapper2);
        buttonMenuOverflow.setBackgroundResource(Misc.getFromAttribute_ResId(context,R.attr.actionBarItemBackground));

        // The rotated icon is drawn only the first time and cached in the static field.
        if (rotatedOverflow ==null){
            Bitmap original= drawableToBitmap(buttonMenuOverflow.getDrawable());

            rotatedOverflow = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rotatedOverflow);
            // Turns the icon a quarter turn about its centre; the target bitmap keeps the original
            // width and height.
            canvas.rotate(90, original.getWidth()/2, original.getHeight()/2);  //degrees
            canvas.drawBitmap(original, 0, 0, null);
        }

        buttonMenuOverflow.setImageBitmap(rotatedOverflow);
        RelativeLayout.LayoutParams layoutParamsOverflow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsOverflow.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Anchored left of the close button, which is why that button is added first.
        layoutParamsOverflow.addRule(RelativeLayout.LEFT_OF,R.id.title_close);
        layoutParamsOverflow.height=Misc.getButtonsBarSzH(context);
        toolbar.addView(buttonMenuOverflow,layoutParamsOverflow);

        set2TitleSzH(buttonMenuOverflow);

        return buttonMenuOverflow;
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly; any other drawable is rendered into a
     * new ARGB bitmap at its intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap result;
        if (drawable instanceof BitmapDrawable) {
            result = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return result;
    }

    /**
     * Fixed at construction; together with the user preference it decides the placeholder widths.
     */
    final private boolean leaveNavigationButonsSpace;
    /**
     * Small title: the title view is shown, and the outer bar gets action bar height, split into
     * title height for the text and buttons bar height for the Toolbar. Normal: the title view is
     * gone, and the outer bar and the Toolbar both get full action bar height. The final
     * setVisibility reapplies the current state, so a collapsed bar ends at title height even
     * though it was just set to full height.
     */
    public void adjustSize(boolean useSmallTitle){
        this.useSmallTitle=useSmallTitle;
        if (this.useSmallTitle){
            toolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
            set2fullSzH(toolbar);
            set2TitleSzH(toolbar.findViewById(R.id.toolbar_title));
            set2ButtonsSzH(toolbar.findViewById(R.id.toolbar_toolbar));
        }else{
            toolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
            set2fullSzH(toolbar);
            set2fullSzH(toolbar.findViewById(R.id.toolbar_toolbar));
        }
        // width of the side placeholders: navigation button width when space is kept for them, otherwise 1px
        int sz=0;
        // Example: if the preference does not hide navigation buttons and the fragment asks for
        // space, both placeholders get smButtonToolBar_nav_button_width pixels; otherwise each
        // becomes 1px wide, not 0.
        if (!StaticInterface.pref.hideNavigationButtons() && leaveNavigationButonsSpace){
            sz=toolbar.getContext().getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_nav_button_width);
        }else{
            sz=1;
        }
        for (int z:new int[]{R.id.toolbar_left_fake,R.id.toolbar_rigth_fake}){
            ViewGroup.LayoutParams layoutParams = toolbar.findViewById(z).getLayoutParams();
            layoutParams.width=sz;
            toolbar.findViewById(z).setLayoutParams(layoutParams);
        }
        setVisibility(visible);
    }

    static void set2TitleSzH(View v){
        Context context = v.getContext();
        set2SzH(v,context.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_title_height));
    }
    private static void set2fullSzH(View v){
        set2SzH(v, Misc.getFromAttribute_Sz(v.getContext(),R.attr.actionBarSize));
    }
    /**
     * Half the action bar height: the interim height while a collapsed bar is pressed or being
     * flung shut.
     */
    static void set2halfSzH(View v){
        set2SzH(v, Misc.getFromAttribute_Sz(v.getContext(),R.attr.actionBarSize)/2);
    }
    public static void set2ButtonsSzH(View v){
        Context context = v.getContext();
        set2SzH(v,Misc.getButtonsBarSzH(context));
    }
    /**
     * Every height helper ends here. A view not yet attached has no layout params, so MATCH_PARENT
     * ones are created. The minimum height is set to the same value as the layout height.
     */
    private static void set2SzH(View v,int height){
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams==null){
            layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layoutParams.height=height;
        v.setMinimumHeight(layoutParams.height);
        v.setLayoutParams(layoutParams);
    }

    /**
     * True while the bar is expanded. It starts true, is changed only by setVisibility, and is
     * read by adjustSize, inflateToolbar and the gesture code.
     */
    boolean visible=true;


    /**
     * Goes to the separate title view in small-title mode, otherwise to the Toolbar's own title;
     * the choice follows the last adjustSize call.
     */
    public void setTitle(CharSequence title){
        if (useSmallTitle){
            ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
        }else{
            getToolbar().setTitle(title);
        }
    }
    public void setTitle(int titleid){
        if (useSmallTitle){
            ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(titleid);
        }else{
            getToolbar().setTitle(titleid);
        }
    }

    public void setSubtitle(int title){
        setSubtitle(toolbar.getResources().getString(title));
    }
    public void setSubtitle(CharSequence title){
        Toolbar toolbar=getToolbar();
        toolbar.setSubtitle(title);
        // ellipsize the subtitle view at its start
        for (int z=0;z<toolbar.getChildCount();z++){
            View v= toolbar.getChildAt(z);
            // Matches child TextViews whose text equals the new subtitle, so a title view holding
            // the same text would be ellipsized too.
            if (v instanceof TextView && title.equals(((TextView)v).getText())){
                ((TextView)v).setEllipsize(TextUtils.TruncateAt.START);
            }
        }
    }


    /**
     * Same routing as setTitle, so the colour lands on whichever view currently shows the title.
     */
    public void setTitleTextColor(int color){
        if (useSmallTitle){
            ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTextColor(color);
        }else{
            getToolbar().setTitleTextColor(color);
        }
    }

    /**
     * Expanded: full action bar height, and the extra overflow button is hidden. Collapsed: title
     * height only, and that overflow button is shown only when the Toolbar menu has at least one
     * item.
     */
    public void setVisibility(boolean vis){
        if (vis){
            localMenuOverflow.setVisibility(View.GONE);
            set2fullSzH(toolbar);
        }else{
            localMenuOverflow.setVisibility(getToolbar().getMenu().size()>0?View.VISIBLE:View.GONE);
            set2TitleSzH(toolbar);
        }
        visible=vis;
    }
    public boolean getVisibility(){
        return visible;
    }


    /**
     * Clearing first stops repeated calls from stacking menus. setVisibility is reapplied because
     * the overflow button's visibility depends on the menu size.
     */
    public void inflateToolbar(int idmenu,Toolbar.OnMenuItemClickListener listener){
        Toolbar oriToolbar = getToolbar();
        oriToolbar.getMenu().clear();
        oriToolbar.inflateMenu(idmenu);
        oriToolbar.setOnMenuItemClickListener(listener);
        setVisibility(visible);
    }
    public void showOverflowMenu(){
        getToolbar().showOverflowMenu();
    }
    public void hideOverflowMenu(){
        getToolbar().hideOverflowMenu();
    }

    /**
     * Looked up on every call, not cached.
     */
    final Toolbar getToolbar() {
        return (Toolbar)toolbar.findViewById(R.id.toolbar_toolbar);
    }

    /**
     * Searches only the top-level items of the Toolbar menu and stops at the first matching id.
     */
    public void setMenuItemVisibility(int id,boolean visible){
        MenuItem item=null;
        for (int z=0;z<getToolbar().getMenu().size();z++){
            MenuItem it=getToolbar().getMenu().getItem(z);
            if (it.getItemId()==id){
                item=it;
                break;
            }
        }

        item.setVisible(visible);
    }

    /**
     * Depth-first: the view itself, then each descendant present at call time; views added later
     * get no listener.
     */
    private void setTouchListenerRecursive(View toolbar2, View.OnTouchListener onTouchListener) {
        toolbar2.setOnTouchListener(onTouchListener);
        if (toolbar2 instanceof ViewGroup){
            for (int z=0;z<((ViewGroup)toolbar2).getChildCount();z++){
                View child=((ViewGroup)toolbar2).getChildAt(z);
                setTouchListenerRecursive(child,onTouchListener);
            }
        }
    }

    /**
     * Assigned after the touch listeners are installed; they read it only when a touch arrives,
     * which is after construction.
     */
    GestureDetector statusGestureDetector;
    private void setBarsHiddeners(final SMFragment fragment){
        // Being clickable, the title accepts the down event, so it keeps receiving the rest of the
        // gesture and flings that start on it reach the detector.
        toolbar.findViewById(R.id.toolbar_title).setClickable(true);
        // The listener returns the detector's result. The callbacks below all return false, so the
        // views' own touch handling still runs.
        setTouchListenerRecursive(this.toolbar,new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return statusGestureDetector.onTouchEvent(event);
            }
        });
        statusGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // While collapsed, a finger going down grows the bar to half height as a preview.
                // The onTouchEvent override below shrinks it back on release unless a fling
                // expanded it first.
                if (canBeMinimiced && StaticInterface.cmds.allowHideBrowserStBar() && StaticInterface.cmds.isInited(fragment.getActivity())){
                    if (!visible){
                        set2halfSzH(toolbar);
                    }
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(final MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Gestures act only when the fragment allows collapsing, and the shared commands
                // allow hiding the bar and report themselves initialised for this activity.
                if (canBeMinimiced && StaticInterface.cmds.allowHideBrowserStBar() && StaticInterface.cmds.isInited(fragment.getActivity())){
                    // GestureDetector can report a fling with no start event, so both events are
                    // checked.
                    if (e1!=null && e2!=null){
                        // Positive vertical velocity is a downward fling and expands the bar; zero
                        // or negative velocity takes the collapse branch.
                        final boolean vis=velocityY>0;
                        if (!vis){
                            Rect rect=new Rect();
                            toolbar.findViewById(R.id.toolbar_title).getGlobalVisibleRect(rect);
                            // Collapses only if the finger ended at or above the title's bottom
                            // edge on screen. Example: with the title bottom at raw y 120, a fling
                            // ending at 100 collapses, and one ending at 300 does nothing.
                            if (e2.getRawY()<=rect.bottom){
                                // Drops to half height at once; a worker thread waits 100 ms, then
                                // finishes the collapse on the UI thread.
                                set2halfSzH(toolbar);
                                new Thread(){
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                        }
                                      Activity activity = fragment.getActivity();
                                      // The fragment may be detached by the time the delay ends;
                                      // in that case nothing more is done.
                                      if (activity == null) {
                                          return;
                                      }
                                      activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fragment.onFlingToolbarVisivilityChange(false);
                                                // Initialisation is checked again after the delay
                                                // before the bar is collapsed.
                                                if (StaticInterface.cmds.isInited(fragment.getActivity())) {
                                                    setVisibility(false);
                                                }
                                            }
                                        });
                                    }
                                }.start();
                            }
                        }else{
                            // The fragment is told first; the bar then expands only if the
                            // commands are initialised.
                            fragment.onFlingToolbarVisivilityChange(vis);
                            if (StaticInterface.cmds.isInited(fragment.getActivity())){
                                setVisibility(vis);
                            }
                        }
                    }
                }
                return false;
            }
        }){

            // After the detector handles a release, a collapsed bar goes back to title height,
            // undoing the half-height preview from onDown. A downward fling has already set
            // visible to true by then, so it stays expanded.
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                boolean up=ev.getAction()==MotionEvent.ACTION_UP;
                boolean consumed=super.onTouchEvent(ev);
                if (!consumed && up && !visible) {
                    set2TitleSzH(toolbar);
                }
                return consumed;
            }
        };
    }
}
