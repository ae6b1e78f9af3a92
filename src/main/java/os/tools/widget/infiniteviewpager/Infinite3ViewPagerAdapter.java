/*
 * Supplies exactly three fragments to Infinite3ViewPager. It keeps them both in their original
 * order and in a rotated copy whose order is what the pager shows. Rotating so the selected
 * fragment returns to the middle slot, then calling notifyDataSetChanged, lets getItemPosition
 * move the existing fragments to their new slots. Logical indices always refer to the original
 * order.
 */
package os.tools.widget.infiniteviewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

class Infinite3ViewPagerAdapter extends FragmentStatePagerAdapter{
    private final ArrayList pagerFragmentsCycled;
    private final List pagerFragments;

    /**
     * @param pagerFragments debe ser 3!
     */
    public Infinite3ViewPagerAdapter(FragmentManager fm, List pagerFragments){
      super(fm);
      if (pagerFragments.size() != 3) throw new RuntimeException("UX");
      pagerFragmentsCycled=new ArrayList(3);
      this.pagerFragments=new ArrayList(3);
      for (Fragment fragment: (List<Fragment>)pagerFragments){
        pagerFragmentsCycled.add(fragment);
        this.pagerFragments.add(fragment);
      }
    }

    public List getPagerFragments(){ 
      return pagerFragments; 
    }
    
    @Override
    public Fragment getItem(int position){
      if (pagerFragmentsCycled == null||pagerFragmentsCycled.size() <= position) return null;
      return (Fragment) pagerFragmentsCycled.get(position);
    }

    @Override
    public int getCount(){
      return (pagerFragmentsCycled != null)? pagerFragmentsCycled.size():0;
    }

    @Override
    public int getItemPosition(Object object){
      int i=0;
      int lastPosition=pagerFragmentsCycled.size()-1;
      for (Object pFragment: pagerFragmentsCycled){
        Class pFragmentClass=pFragment.getClass();
        if (pFragmentClass.equals(object.getClass())) break;
        i++;
      }
      if (i > lastPosition) throw new RuntimeException("ux i=" + i + " lastPosition=" + lastPosition);
      return i;
    }

    /**
     * Rotates so slot pos becomes the middle slot. [A,B,C] with pos 2 becomes [B,C,A] and returns
     * -1. With pos 0 it becomes [C,A,B] and returns 1. Pos 1 changes nothing and returns 0.
     */
    int setCurrentCycledFragment(int pos){
      int rta=0;
      int size=pagerFragmentsCycled.size()-1;
      if (pos == size){
        pagerFragmentsCycled.add(pagerFragmentsCycled.remove(0));
        notifyDataSetChanged();
        rta=-1;
      }
      else if (pos == 0){
        pagerFragmentsCycled.add(0, pagerFragmentsCycled.remove(size));
        notifyDataSetChanged();
        rta=1;
      }
      return rta;
    }

    
    /**
     * Returns the original index of the fragment in slot 1, worked out from where the first
     * original fragment A sits. A at slot 0 means [A,B,C], so 1. A at slot 1 means [C,A,B], so 0.
     * A at slot 2 means [B,C,A], so 2.
     */
    int getCurrentFragment(){
      int rta;
      int init=getItemPosition(pagerFragments.get(0));
      switch (init){
        case 0: 
            rta=1; 
            break;
        case 1: 
            rta=0; 
            break;
        case 2: 
            rta=2; 
            break;
        default: throw new RuntimeException("UX " + init);
      }
      return rta;
    }

    void setCurrentItem(int pos){
        pos=getCycledPosition(pos);
        setCurrentCycledFragment(pos);
    }

    /**
     * The slot of original index pos is (slot of A + pos) % 3. For example, [C,A,B] with pos 2
     * gives (1+2)%3 = 0, which is where C sits.
     */
    private int getCycledPosition(int pos){
      int init=getItemPosition(pagerFragments.get(0));
      if (init < 0||init > 2) throw new RuntimeException("UX " + init);
      return (init + pos) % 3;
    }
  }
