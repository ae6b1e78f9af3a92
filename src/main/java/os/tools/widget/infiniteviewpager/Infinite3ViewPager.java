/*
 * A ViewPager that shows three pages in an endless cycle. The adapter rotates its pages so the
 * visible one always sits in the middle slot, and callers work with logical indices 0 to 2 rather
 * than with slots. The PageChangeListener created here is always the listener the base ViewPager
 * sees; a listener set from outside is only stored, and events are forwarded to it. A programmatic
 * move to a logical page is a fake drag to the neighbouring slot, put off until the first measure
 * if the pager has not been laid out. Touch paging can be blocked per logical page through a
 * DibleFragmenPaging.
 */
package os.tools.widget.infiniteviewpager;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import os.tools.main.SManagerApp;

class Infinite3ViewPager extends ViewPager{
    private ViewPager.OnPageChangeListener externalOnPageChangeListener=null;
    private final ViewPager.OnPageChangeListener internalOnPageChangeListener=new PageChangeListener(this);

    static int NUM_STEPS=5;
    private DibleFragmenPaging pagingDisabler;
    

    public Infinite3ViewPager(Context context, AttributeSet attrs){
      super(context, attrs);
      setActualOnPageChangeListener(internalOnPageChangeListener);
    }

    public Infinite3ViewPager (Context context){
      super(context);
      setActualOnPageChangeListener(internalOnPageChangeListener);
    }

    /**
     * Installs a listener on the base ViewPager directly, bypassing the override below, which only
     * records the external listener.
     */
    final void setActualOnPageChangeListener(ViewPager.OnPageChangeListener listener){
      super.setOnPageChangeListener(listener);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener){
      externalOnPageChangeListener=listener;
    }

    final ViewPager.OnPageChangeListener getExternalOnPageChangeListener(){
      return externalOnPageChangeListener;
    }

    public int getRealCurrentItem(){
      return ((Infinite3ViewPagerAdapter) getAdapter()).getCurrentFragment();
    }

    /**
     * Jumps to a slot with both listeners detached, so neither the rotation in PageChangeListener
     * nor the outside listener reacts to the jump.
     */
    void setToPos(int pos){
      ViewPager.OnPageChangeListener listener=externalOnPageChangeListener;
      setOnPageChangeListener(null);
      setActualOnPageChangeListener(null);
      setCurrentItem(pos, false);
      setOnPageChangeListener(listener);
      setActualOnPageChangeListener(internalOnPageChangeListener);
    }
    
    @Override
    public void onRestoreInstanceState (Parcelable state){
      ViewPager.OnPageChangeListener listener=externalOnPageChangeListener;
      setOnPageChangeListener(null);
      setActualOnPageChangeListener(null);
      super.onRestoreInstanceState(state);
      setOnPageChangeListener(listener);
      setActualOnPageChangeListener(internalOnPageChangeListener);
    }

    private boolean populated=false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
      populated=true;
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // A target requested before layout is applied here, now that a width exists for the fake
      // drag.
      if (waitingToSet >= 0) setRealCurrentItem(waitingToSet, false);
      waitingToSet=-1;
    }

    private int waitingToSet=-1;

    /**
     * Moves to logical page newITem (0 to 2) with one fake drag to the previous or next slot.
     * PageChangeListener then rotates the adapter.
     */
    void setRealCurrentItem(int newITem, boolean smooth){
      int oldItem=getRealCurrentItem();
      if (!populated){
        if (newITem != oldItem){
          waitingToSet=newITem;
        }          
      }
      else{
        int waitTime=20;
        // The distance is four fifths of the width, negative. With a width of 1000 and NUM_STEPS
        // of 5, this is -(200)*4 = -800. A negative drag brings in the next page and a positive
        // drag brings in the previous one.
        int horizInterval=-(getMeasuredWidth()/NUM_STEPS)*(NUM_STEPS-1);
        final int interval;
        // The pages form the cycle 0, 1, 2, 0, so every target is one step away. From 0, target 1
        // is the next page (-800) and target 2 is the previous page (+800). The same page or an
        // unknown index drags 0.
        switch (oldItem){
          case 0:
            if (newITem == 1) interval=horizInterval;
            else{
              if (newITem == 2) interval=-horizInterval;
              else interval=0;
            }
            break;
          case 1:
            if (newITem == 0) interval=-horizInterval;
            else{
              if (newITem == 2) interval=horizInterval;
              else interval=0;
            }
            break;
          case 2:
            if (newITem == 1) interval=-horizInterval;
            else{
              if (newITem == 0) interval=horizInterval;
              else interval=0;
            }
            break;
          default:
            interval=0;
        }
        beginFakeDrag();
        if (!smooth){
          fakeDragBy(interval);
          endFakeDrag();
        }
        else{
          // Smooth mode drags interval/NUM_STEPS now, then NUM_STEPS-1 more times from a
          // background thread through SManagerApp.post, each after waitTime/NUM_STEPS = 4 ms. For
          // example, five steps of -160 make -800, and then the drag is ended.
          fakeDragBy(interval/NUM_STEPS);
          new Thread(){

            @Override
            public void run(){
              Runnable runnable=new Runnable(){
                public void run(){
                  fakeDragBy(interval/NUM_STEPS);
                }
              };
              for (int aux=0; aux < NUM_STEPS - 1; aux++){
                SManagerApp.sleep(waitTime/NUM_STEPS);
                SManagerApp.post(runnable);
              }
              SManagerApp.sleep(waitTime/NUM_STEPS);
              SManagerApp.post(new Runnable(){
                public void run(){
                  endFakeDrag();
                }
              });
            }
          }.start();
        }
      }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // While the disabler reports the current logical page, touches are refused, so the user
        // can't swipe. setPagingDisabler must run before the first touch, because the field is
        // used without a null check.
        return pagingDisabler.disablePagingFor(((Infinite3ViewPagerAdapter) getAdapter()).getCurrentFragment())?
                false:
                    super.onTouchEvent(event);
    }

    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        return pagingDisabler.disablePagingFor(((Infinite3ViewPagerAdapter) getAdapter()).getCurrentFragment())?
                false:
                    super.onInterceptTouchEvent(event);
    }


    void setPagingDisabler(DibleFragmenPaging pagingDisabler){
        this.pagingDisabler=pagingDisabler;
    }
  }
