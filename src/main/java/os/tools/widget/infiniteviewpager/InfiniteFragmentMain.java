/*
 * A base fragment that hosts an Infinite3ViewPager with three child fragments supplied by the
 * subclass, plus a left and a right toolbar button. Once the view exists, it sets up the adapter
 * and registers itself as the paging disabler, so subclasses must implement disablePagingFor. The
 * protected helpers look the pager up in the current view, so they work only while getView() is
 * non-null.
 */
package os.tools.widget.infiniteviewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import os.devwom.smbrowserlibrary.widgets.MyToolbarWrapper;
import os.tools.scriptmanager.R;

public abstract class InfiniteFragmentMain extends Fragment implements DibleFragmenPaging {

    public InfiniteFragmentMain(){
    }

    protected abstract List createPagerFragments(FragmentManager fm, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
      View rta=inflater.inflate(R.layout.infinite_fragment_main, container, false);
      return rta;
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
      super.onViewCreated(view, savedInstanceState);
      Infinite3ViewPager pager=(Infinite3ViewPager) view.findViewById(R.id.infinite_view_pager);
      FragmentManager fm=getChildFragmentManager();
      // The children are created with the child fragment manager, which is also the one given to
      // the adapter.
      List childs=createPagerFragments(fm, savedInstanceState);
      pager.setAdapter(new Infinite3ViewPagerAdapter(fm, childs));
      // Only a fresh start jumps to the middle slot. After a restore, the pager's saved state
      // keeps the position.
      if (savedInstanceState == null) pager.setToPos(1);
      pager.setPagingDisabler(this);
      MyToolbarWrapper.set2ButtonsSzH(getView().findViewById(R.id.toolbar_left));
      MyToolbarWrapper.set2ButtonsSzH(getView().findViewById(R.id.toolbar_rigth));
    }

    /**
     * One listener serves both buttons. A null listener hides both toolbars, and a non-null one
     * shows them.
     */
    protected void setNavigationListenen(View.OnClickListener listener) {
        View v = getView();

        v.findViewById(R.id.toolbar_left_btn).setOnClickListener(listener);
        v.findViewById(R.id.toolbar_rigth_btn).setOnClickListener(listener);
        
        v.findViewById(R.id.toolbar_rigth).setVisibility(
                (listener == null)?View.GONE:View.VISIBLE
                );
        v.findViewById(R.id.toolbar_left).setVisibility(
                (listener != null)?View.VISIBLE:View.GONE
                );
    }
    
    /**
     * Returns the fragments in their original order, so a list index equals a logical page index.
     */
    protected final List getChilds(){ 
      ViewPager pager=(ViewPager) getView().findViewById(R.id.infinite_view_pager);
      Infinite3ViewPagerAdapter adapter=(Infinite3ViewPagerAdapter) pager.getAdapter();
      return adapter.getPagerFragments();
    }
    
    /**
     * Goes through Infinite3ViewPager's override, so the listener gets logical indices in
     * onPageSelected but raw slot positions in the scroll callbacks.
     */
    protected final void setOnPageChangeListener(ViewPager.OnPageChangeListener listener){
      ViewPager pager=(ViewPager) getView().findViewById(R.id.infinite_view_pager);
      pager.setOnPageChangeListener(listener);
    }
    
    protected final void setCurrentItem(int pos, boolean smooth){
      // Does nothing when pos is already current. Otherwise the move may wait until the pager is
      // first measured.
      if (getCurrentItem() != pos) ((Infinite3ViewPager) getView().findViewById(R.id.infinite_view_pager)).setRealCurrentItem(pos, smooth);
    }

    protected final int getCurrentItem(){
      return ((Infinite3ViewPager) getView().findViewById(R.id.infinite_view_pager)).getRealCurrentItem();
    }
  }
