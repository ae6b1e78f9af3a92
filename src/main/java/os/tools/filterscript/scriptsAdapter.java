/*
 * Backs a list of script and folder entries, drawing each row with a flag-based icon, a text
 * colour for whether the script file exists, and a run button. The exist array runs parallel to
 * the items and is kept in step by selectedUp, selectedDown and addFolder, so any change to item
 * order must move its slot too. The selected index drives row highlighting and the move and insert
 * operations, and save writes the resulting order back.
 */
package os.tools.filterscript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.Bitmaps.Sizes;
import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;

public class scriptsAdapter extends ArrayAdapter {
	
	Activity mContext;
	int selected;
	/**
	 * exist[i] tells whether row i's script file exists; folders always count as existing.
	 */
	private boolean exist[];
	/**
	 * Shared by all instances and filled once by the static initializer, indexed by flags&15;
	 * bitmapsLinks holds the link-styled twin of each entry.
	 */
	private static Bitmap[] bitmaps;
	private static Bitmap[] bitmapsLinks;
	private static Bitmap emptyFolder;
	private final int filterFlags;
	
	public scriptsAdapter(Activity context,int resource,int textViewResourceId ,int filterFlags) {
		  super(context,resource, textViewResourceId,configScriptDB.getAllScripts(context, filterFlags,true));
		  this.filterFlags = filterFlags;
		  init(context);
	}
	public scriptsAdapter(Activity context,int resource,int textViewResourceId ,String folder, int filterFlags) {
		  super(context,resource, textViewResourceId,configScriptDB.getAllUnderFolder(context,folder,filterFlags));
		  this.filterFlags = filterFlags;
		  init(context);
	}	
	public scriptsAdapter(Activity context,int resource,int textViewResourceId ,configScript scripts[]) {
		  super(context,resource, textViewResourceId, scripts);
		  this.filterFlags = 0;
		  init(context);
	}	
	
	/**
	 * Must run after super() has loaded the items, because exist is sized from getCount(); the
	 * selection starts at -1, meaning none.
	 */
	private void init(Activity context) {
		  mContext=context;	  
		  exist = new boolean[this.getCount()];
		  for(int i=0; i<this.getCount();i++) {
			  configScript item=(configScript)getItem(i);
			  exist[i]=item.getIsDirectory()?true:new FilerootFile(item.getRealpath()).exists();
		  }
		  this.selected=-1;
	}	
	
	private static void runOnce() {
		Bitmap run_asroot = Bitmaps.getSquaredBitmapResource(R.drawable.runasroot,Sizes.DPI16);
		Bitmap root_atboot = Bitmaps.getSquaredBitmapResource(R.drawable.runatboot,Sizes.DPI16);
		Bitmap run_interractive = Bitmaps.getSquaredBitmapResource(R.drawable.runnetwork,Sizes.DPI16);	
		Bitmap run_favorite = Bitmaps.getSquaredBitmapResource(R.drawable.runfavorite,Sizes.DPI16);	
		
		// Entries 1 to 15 start from this blank 32dp canvas, so they show only overlays and not
		// the script picture, which only entry 0 uses. For example, flags 5 sets bits 1 and 4,
		// giving the run-as-root overlay at (0,0) and the favorite overlay at (0,1).
		Bitmap RGBactive = Bitmap.createBitmap(Bitmaps.getPxSize(Sizes.DPI32), Bitmaps.getPxSize(Sizes.DPI32), Bitmap.Config.ARGB_8888);
		bitmaps = new Bitmap[16];
		bitmapsLinks = new Bitmap[16];
		
		bitmaps[0] = Bitmaps.getSquaredBitmapResource(R.drawable.script,Sizes.DPI32);
		bitmapsLinks[0] = Bitmaps.convertToLink(bitmaps[0]);
		emptyFolder = Bitmaps.getBitmapGrayedResource(R.drawable.scripts_folder);
		
		// each of the 4 low flag bits adds its own overlay in a corner of the icon
		for(int i=1;i<16; i++) {
			bitmaps[i]=RGBactive;
			if((i&1)!=0) bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], run_asroot, 0, 0);  	
			if((i&8)!=0) bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], root_atboot, 2, 0);
			if((i&4)!=0) bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], run_favorite, 0, 1);
			if((i&2)!=0) bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], run_interractive, 2, 1);	
			bitmapsLinks[i] = Bitmaps.convertToLink(bitmaps[i]);
		}  	

	}
	static {
		runOnce();
	}
	
	/**
	 * Masking with 15 maps any flags value to an index from 0 to 15.
	 */
	public static Bitmap getIcon(configScript item,boolean link) {
		return link?bitmapsLinks[item.getFlags()&15]:bitmaps[item.getFlags()&15];
	}
	public static Bitmap getIcon(int flags,boolean link) {
		return link?bitmapsLinks[flags&15]:bitmaps[flags&15];
	}
	
	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
		  ViewHolder holder;
		  View mRowView = convertView;
		  if(null == convertView) {
			  holder = new ViewHolder(this);
			  mRowView = mContext.getLayoutInflater().inflate(R.layout.scripts_list_item, parent, false);
			  holder.iconView = mRowView.findViewById(R.id.dorunlayout);
		      holder.archive = (TextView)mRowView.findViewById(R.id.archive);
		      holder.icon = (ImageView)mRowView.findViewById(R.id.icon);
		      holder.iconrun = (ImageView)mRowView.findViewById(R.id.iconrun);
		      holder.iconView.setTag(holder);
		      mRowView.setTag(holder);   
		  } else {
			  holder=(ViewHolder)mRowView.getTag();
		  }
		  holder.item = (configScript)getItem(position);
		  // With no selection (-1) the background is left as it is; otherwise only the selected
		  // position gets the highlight colour.
		  if(selected>=0) {
		      if(position==selected) {
		    		mRowView.setBackgroundColor(-251681536);
		      } else {
		    		mRowView.setBackgroundColor(0x00000000);
		      }    
		  }	    	    
		  // Missing scripts show red; existing ones show green when marked selected and gray
		  // otherwise.
		  if(exist[position]) {
	    		if(holder.item.selected) {
	    			holder.archive.setTextColor(Color.GREEN);
	    		} else {
	    			holder.archive.setTextColor(Color.GRAY);
	    		}
	      } else {
	    		holder.archive.setTextColor(Color.RED);
	      }	      
		 holder.archive.setText(holder.item.getAlias());
		 if(holder.item.getIsDirectory()) {
			 holder.iconrun.setVisibility(View.INVISIBLE);
			 // The "folder:" prefix is stripped to get the folder path; a nonzero entry count
			 // picks the normal folder icon, zero the grayed one. Folders get a null listener so a
			 // recycled row drops a script's run handler.
			 int selected = configScriptDB.getAllUnderFolder(mContext, holder.item.getRealpath().substring("folder:".length()), filterFlags).size();
			 if(selected>0) {
			   holder.icon.setImageResource(R.drawable.scripts_folder);
			 } else {
				 holder.icon.setImageBitmap(emptyFolder);
			 }
			 holder.iconView.setOnClickListener(null);
		 } else {
			 holder.iconrun.setVisibility(View.VISIBLE);
			 holder.icon.setImageBitmap(bitmaps[holder.item.getFlags()&15]);
			 holder.iconView.setOnClickListener(runClicker);
		 }
		 return mRowView;
      }
	  
	  private View.OnClickListener runClicker =  new RunClickListener(this);
	  
	  
	  /**
	   * Only the upper end is clamped: with 5 items, setSelected(9) gives 4; negatives pass
	   * through, and an empty list yields -1.
	   */
	  public void setSelected(int i) {
	    	selected=(i>(this.getCount()-1))?this.getCount()-1:i;
	  }
	  public int getSelected() {
		  return this.selected;	  
	  }
	  /**
	   * Moves the selected item down one place and keeps the selection on it, e.g. 2 becomes 3;
	   * does nothing at the last row or with no selection.
	   */
	  public void selectedDown() {
		  if(selected>=0) {
			  if(selected<(this.getCount()-1)) { 
				  	boolean tmpe=exist[selected];
				  	exist[selected]=exist[selected+1];
				  	exist[selected+1]=tmpe;
				  	configScript tmpt = (configScript) this.getItem(selected);
				  	this.remove(tmpt);
				  	selected=selected+1;
				  	this.insert(tmpt,selected); 
			  }
		  }
	  }
	  /**
	   * Swaps by moving the item above to below the selection; e.g. selected 3 swaps exist[2] and
	   * exist[3], reinserts item 2 at 3, and leaves selected at 2.
	   */
	  public void selectedUp() {
		  if(selected>0) {
			  if(selected<(this.getCount())) { 
				  	boolean tmpe=exist[selected-1];
				  	exist[selected-1]=exist[selected];
				  	exist[selected]=tmpe;			  			  	
				  	selected=selected-1;
				  	configScript tmpt = (configScript) this.getItem(selected);
				  	this.remove(tmpt);
				  	this.insert(tmpt,selected+1); 
			  }
		  }
	  }
	  /**
	   * Stores each row's position as its favorite index so the moved order persists; always
	   * returns true.
	   */
	  public boolean save() {
		    configScriptDB dataBase = new configScriptDB(this.mContext);
		    for(int i=0; i<getCount(); i++) {
		    	dataBase.updateFavoriteIndex((configScript)this.getItem(i),i);
		    }
		    dataBase.close();
	  		return true;
	  	}
	/**
	 * Inserts the folder just after the selection, or at 0 with none, and rebuilds exist one
	 * longer. With selected 1 and four rows: slots 0 and 1 are copied, slot 2 becomes true, slots
	 * 3 and 4 take old 2 and 3.
	 */
	public void addFolder(String folder, String foldername) {
	    configScriptDB dataBase = new configScriptDB(this.mContext);
		configScript itemO = dataBase.addFolder(folder+"/"+foldername);
		this.insert(itemO, selected+1);
	    boolean tmpe[]=new boolean[this.exist.length+1];
	    int i=0,b;
	    for(b=0; b<=selected; b++) {
	    	tmpe[b]=exist[b];
	    }
	    i=b+1;
	    tmpe[b]=true;
	    // The selection is set to b, the new folder.
	    this.selected=b;
	    for(; i<tmpe.length; i++) {
	    	tmpe[i]=exist[i-1];
	    }
	    exist = tmpe;		
	}	
	
}
