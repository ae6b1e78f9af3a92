/*
 * The internal listener of Infinite3ViewPager. It forwards scroll events to the externally set
 * listener and, on each selection, rotates the adapter so the chosen page returns to the middle
 * slot. The outside listener receives the logical page index instead of the slot.
 */
package os.tools.widget.infiniteviewpager;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener{
    private final Infinite3ViewPager viewPager;

    public PageChangeListener(Infinite3ViewPager viewPager){
      this.viewPager=viewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
      ViewPager.OnPageChangeListener extListener=viewPager.getExternalOnPageChangeListener();
      if (extListener != null){
        extListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }      
    }

    @Override
    public void onPageSelected(int position){
      ViewPager.OnPageChangeListener listener=viewPager.getExternalOnPageChangeListener();
      Infinite3ViewPagerAdapter adapter=(Infinite3ViewPagerAdapter) viewPager.getAdapter();
      // Both listeners are detached during the rotation. This way, the selection the pager reports
      // while re-slotting its pages neither triggers another rotation nor reaches the outside
      // listener.
      if (adapter.getCount() > 2){
        viewPager.setOnPageChangeListener(null);
        viewPager.setActualOnPageChangeListener(null);
        adapter.setCurrentCycledFragment(position);
        viewPager.setOnPageChangeListener(listener);
        viewPager.setActualOnPageChangeListener(this);
        if (listener != null){
          listener.onPageSelected(adapter.getCurrentFragment());
        }        
      }      
    }

    @Override
    public void onPageScrollStateChanged(int state){
      ViewPager.OnPageChangeListener listener=viewPager.getExternalOnPageChangeListener();
      if (listener != null){
        listener.onPageScrollStateChanged(state);
      }
    }
  }
