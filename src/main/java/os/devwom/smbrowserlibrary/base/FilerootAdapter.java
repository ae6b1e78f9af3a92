/*
 * Adapts a list of SMBFileroot items to list or grid rows, keeping two boolean arrays, selected
 * and containsSelected, aligned by position with the items. The constructor starts a low-priority
 * thread that pushes every item onto itemsSolicitados and then stays in atenderPeticionesItem.
 * That loop pops items, resolves an undefined mime under the item's own lock and obtains icons
 * from ExtraIcons or from a limited pool of worker threads. Results are stored on the item and a
 * view refresh is posted to the UI thread through requestInvalidation. getView requests an item
 * again while it has no icon; finalizar ends the loop; updater keeps both arrays aligned when a
 * named entry is removed or inserted.
 */
package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.utils.SynchronizedStack;

public class FilerootAdapter extends ArrayAdapter<SMBFileroot> implements IFilerootAdapter {
    /**
     * Optional icon provider asked before the built-in depth icon; updateIconLink is used for link
     * items, and a null result from either falls through to a MimeType worker thread.
     */
    public interface ExtraIcons {
        Bitmap updateIcon(SMBFileroot f);
        Bitmap updateIconLink(SMBFileroot f);
    }
    private final ExtraIcons updateIcons;
    /**
     * 10 MiB, compared with heap still available (maxMemory minus used); below it the constructor
     * forces a collection and workers fall back to the quick icon.
     */
    protected static final long MIN_MEMORY_FREE = 10 * 1024L * 1024L;
    private static final String LOG_TAG = FilerootAdapter.class.getName();

    /**
     * -1 means not yet measured; getComputedIconSize caches the first value and setZoom resets it,
     * and being static it is shared by every adapter.
     */
    private static int iconSizeComputed = -1;
    private static boolean compact;
    /**
     * Multiplying before dividing keeps the half pixel: a DPI32 size of 33 px gives 33*3/2 = 49.
     */
    private static int iconSizeCompact = Bitmaps.getZoomPxSize(Bitmaps.Sizes.DPI32) * 3 / 2;
    private static int lsTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(),13);
    private static int archiveTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(),18);
    /**
     * Integer division scales the text sizes with zoom; zoom 8 gives 13+2 = 15 sp for list info
     * and 18+2 = 20 sp (19 in compact mode) for the name. compact comes from the last constructed
     * adapter.
     */
    public static void setZoom(int zoom) {
        iconSizeComputed = -1;
        iconSizeCompact = Bitmaps.getPxSize(Bitmaps.Sizes.DPI32, zoom) * 3 / 2;
        lsTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(),13  + zoom / 4);
        archiveTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(),(compact?17:18) + zoom / 3);
    }

    Thread mimeServer;
    /**
     * Read without locks by the processing loop and requestInvalidation; once true the loop exits
     * and no further refresh is posted.
     */
    volatile boolean finalizando = false;
    /**
     * Both arrays are indexed like the adapter items: selected marks the item itself,
     * containsSelected marks a directory holding a selected item, and every insertion or removal
     * must rebuild them in the same order.
     */
    private boolean[] selected = null;
    private boolean[] containsSelected = null;

    /**
     * Items waiting for mime and icon work, pushed by requestItemMime and popped by
     * atenderPeticionesItem.
     */
    private SynchronizedStack itemsSolicitados = new SynchronizedStack();
    /**
     * False while a refresh is pending; requestItemMime clears it and the invalidator sets it on
     * the UI thread, so after a refresh runs later icon results post nothing until another item is
     * requested.
     */
    volatile boolean invalidationsProcesed = true;

    /**
     * Monitor guarding nTreads and processing; finishing workers notify it so the dispatcher can
     * start another.
     */
    Object nThreadsWaiter = new Object();
    volatile int nTreads = 0;

    /**
     * Names of items whose depth icon is being computed, so a second request for the same name
     * starts no extra worker.
     */
    Vector processing = new Vector();

    /**
     * 0 means not yet captured; the first inflated row copies the default text color of its name
     * view.
     */
    private int DEFAULT_COLOR = 0;


    SMFragment mActivity;

    public FilerootAdapter(
            SMFragment a, final int resource, final int textViewResourceId,
            final List l, ExtraIcons updateIcons) {
        super(StaticInterface.cmds.getContext(), resource, textViewResourceId, l);
        // Store
        mActivity   = a;
        selected = new boolean[l.size()];
        containsSelected = new boolean[l.size()];
        compact = StaticInterface.pref.getGridMode();
        this.updateIcons = updateIcons;

        // Check for available memory
        final long freeMem = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        if (freeMem < MIN_MEMORY_FREE) {
            try {
                System.gc();
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        //Clear all selections
        clearSelections();
        //Start server for mime types
        mimeServer = new Thread("Mimes type server"){
            public void run(){
                // Items are pushed from the last index to the first, each under the adapter lock
                // that finalizar also takes, so finishing cannot interleave with a push.
                for ( int i = l.size()-1 ; i >= 0 ; i--) {
                    synchronized (FilerootAdapter.this) {
                        if (finalizando)   return;
                        SMBFileroot f = (SMBFileroot)l.get(i);
                        requestItemMime(f);
                    }
                }

                // After seeding, this same thread becomes the consumer and stays until finalizando
                // is set.
                atenderPeticionesItem();
                // Cleared under the adapter lock so finalizar does not interrupt a thread that has
                // already finished.
                synchronized (FilerootAdapter.this) {
                    mimeServer = null;
                }
            }
        };
        mimeServer.setPriority(Thread.MIN_PRIORITY);
        mimeServer.start();
   }
    public void clearSelections(){
        for(int i=0;i<selected.length;i++){
            selected[i]=containsSelected[i]=false;
        }
    }
    /**
     * Linear search by equals; toggling also clears containsSelected for that row. A second equal
     * item throws after the toggle has been applied, and no match leaves ix equal to getCount,
     * which throws Not found.
     */
    public boolean toggleSelection(SMBFileroot f){
        int ix;
        for(ix=0;ix<getCount();ix++){
            if(getItem(ix).equals(f)){
                selected[ix]=!selected[ix];
                containsSelected[ix]=false;
                break;
            }
        }
        for(int i=ix+1;i<getCount();i++){
            if(getItem(i).equals(f)){
                throw new RuntimeException("Multiple match");
            }
        }
        if(ix>=getCount()) {
            throw new RuntimeException("Not found " + f.getRealPath());
        }
        return selected[ix];
    }
    /**
     * Only sets flags, never clears them: the equal item becomes selected and any directory whose
     * contains(f) holds is marked as containing a selection.
     */
    public void forceSelected(SMBFileroot f){
        for(int i=0;i<getCount();i++){
            SMBFileroot o = getItem(i);
            if(o.equals(f)){
                selected[i]=true;
            } else if( o.isDirectory() && o.contains(f)){
                containsSelected[i]=true;
            }
        }
    }
    /**
     * Matches rows to targets by name first and only then by encoded path, computing each row path
     * and each target path at most once, caching them in path_obj and paths.
     */
    public void forceSelected(ArrayList l){
        final int num = getCount();
        final int tot = l.size();
        String[]  paths     = new String[tot];
        String[]  names     = new String[tot];

        SMBFileroot  origen;

        for(int i=0;i<tot;i++){
            origen = (SMBFileroot)l.get(i);
            names[i] = origen.getName();
        }

        for(int i=0;i<num;i++){
            String path_obj = null;
            SMBFileroot f = getItem(i);
            String pathname = f.getName();

            for(int k=0;k<tot;k++){

                if(pathname.equals(names[k])){
                    if(path_obj==null)  path_obj = f.getEncodedPath();

                    if(paths[k]==null){
                        origen = (SMBFileroot)l.get(k);
                        paths[k] = origen.getEncodedPath();
                    }

                    if(path_obj.equals(paths[k])){
                        selected[i]=true;
                    }
                }
                else if(!containsSelected[i]){
                    // Only directories can contain a target; once a row is marked, later targets
                    // skip this branch.
                    if(!f.isDirectory()) continue;

                    if(path_obj==null)  path_obj = f.getEncodedPath();

                    if(paths[k]==null){
                        origen = (SMBFileroot)l.get(k);
                        paths[k] = origen.getEncodedPath();
                    }

                    // The added slash limits matches to real children: row /a/b contains
                    // /a/b/c.txt but not /a/bc.
                    if(paths[k].startsWith(path_obj + "/")){
                        containsSelected[i]=true;
                    }
                }
            }
        }
    }
    /**
     * Sets the flag before interrupting so the loops stop, then empties the item list.
     */
    synchronized void finalizar(){
        finalizando = true;
        if(mimeServer!=null){
            mimeServer.interrupt();
            mimeServer = null;
        }
        clear();
    }


    final void atenderPeticionesItem() {
        // Worker limit is processor count plus one, at least 2; four cores allow 5 concurrent icon
        // threads.
        int maxNumberOfThreads = Runtime.getRuntime().availableProcessors();
        if (maxNumberOfThreads < 1) maxNumberOfThreads = 1;
        maxNumberOfThreads ++;

        invalidationsProcesed = false;

        // Runs on the UI thread: marks refreshes as processed, then asks the activity, which must
        // implement FileBrowserActivityInterface, to invalidate its views.
        final Runnable invalidator = new Runnable() {
            public void run() {
                synchronized (FilerootAdapter.this) {
                    invalidationsProcesed = true;
                }
                Thread.yield();
                ((FileBrowserActivityInterface) mActivity).invalidateViews();
            }
        };
        while (!finalizando) {
            try {
                final SMBFileroot f = (SMBFileroot)itemsSolicitados.pop();
                boolean actualizar = false;
                boolean isLink;
                Bitmap img;
                // Item state is read and written under the item's own lock, shared with getView,
                // clearIcons and the workers.
                synchronized (f){
                    // UND means no mime yet: files are reloaded, and if still UND or UNK the
                    // extension decides; actualizar records the change so the row is refreshed
                    // even if an icon exists.
                    if(f.getMime().equals("UND")){
                        actualizar = true;
                        if (f instanceof SMBFilerootFile) {
                            // Reload file details if possible
                            f.reload();
                        }
                        if (f.getMime().equals("UND") ||  f.getMime().equals("UNK")) {
                            // No details loaded, try mime also by extension name
                            String mime = MimeType.getExtensionMimetype(f);
                            f.setMime(mime);
                        }
                    }
                    // Check if item is/has link
                    isLink = f.isLink();
                    // Get default icon
                    img = f.getIcon();
                }
                // Check if item has depth icon
                if (img == null) {
                    if (updateIcons != null) {
                        // Try to use the passed extra icon provider
                        if (isLink) {
                            img = updateIcons.updateIconLink(f);
                        } else {
                            img = updateIcons.updateIcon(f);
                        }
                    }
                    if (img == null) {
                        // Use speed constrains
                        synchronized (nThreadsWaiter) {
                            // Blocks until a worker slot is free; each finishing worker decrements
                            // nTreads and wakes one waiter.
                            while (nTreads >= maxNumberOfThreads) {
                                nThreadsWaiter.wait();
                            }
                            // When a worker already handles this name the request is dropped;
                            // getView will request the item again while its icon is still null.
                            if(!processing.contains(f.getName())){
                                processing.add(f.getName());
                                nTreads++;
                                Thread work = new Thread("Get-depth icon"){
                                    public void run(){
                                        Bitmap icon;
                                        // Check for available memory
                                        final long freeMem = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                                        if (freeMem > MIN_MEMORY_FREE) {
                                            // Get base dpi icon, resscaling
                                            icon = MimeType.getDepthIcon(getContext(),f);
                                        } else {
                                            // Get low resolution icon (low memory)
                                            icon = MimeType.getQuickIcon(getContext(),f);
                                        }
                                        synchronized (f){
                                            f.setIcon(icon);
                                            requestInvalidation(invalidator);
                                            // The name must still be listed; its absence breaks
                                            // the processing invariant and throws UNEX.
                                            synchronized (nThreadsWaiter){
                                                nTreads--;
                                                if(processing.remove(f.getName())==false){
                                                    throw new RuntimeException("UNEX");
                                                }
                                                nThreadsWaiter.notify();
                                            }
                                        }
                                    }
                                };
                                work.setPriority(Thread.MIN_PRIORITY);
                                if(maxNumberOfThreads>1){
                                    work.start();
                                } else {
                                    work.run();
                                }
                            }

                        }
                        // The icon arrives later from the worker, which also posts the refresh.
                        continue;
                    }
                    // Update icon and request invalidation of views
                    synchronized (f){
                        f.setIcon(img);
                        requestInvalidation(invalidator);
                    }
                    continue;
                }
                // The icon already existed but the mime changed, so the row still needs a refresh.
                if (actualizar) {
                        requestInvalidation(invalidator);
                }
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Set memory to be freed
        System.gc();
    }

    /**
     * Posts the refresh only while one is pending and the adapter is not finishing, under the same
     * lock that guards the flag.
     */
    final void requestInvalidation(final Runnable invalidator) {
        synchronized (this) {
            if (!invalidationsProcesed && !finalizando) {
                mActivity.runOnUiThread(invalidator);
            }
        }
    }

    /**
     * Null items are rejected; the refresh is marked pending before the push so the resulting icon
     * can post one.
     */
    final void requestItemMime ( final SMBFileroot file ){
        if(file == null) {
            throw new RuntimeException("NULL Item");
        }
        synchronized (this) {
            invalidationsProcesed = false;
        }
        itemsSolicitados.push(file);
    }

    /**
     * After clearing, each row shows a quick icon on its next getView and is requested again.
     */
    public void clearIcons(){
        for(int i = 0; i < getCount(); i++){
            final SMBFileroot o = getItem(i);
            synchronized (o){
                o.setIcon(null);
            }
        }
    }

    /**
     * Measured once from the first non-compact row's text views and reused for every row until
     * setZoom resets it.
     */
    private static int getComputedIconSize(TextView ...views){
        if(iconSizeComputed>0) return iconSizeComputed;

        iconSizeComputed = Misc.computedIconSizeBasedVerticalTV(views);

        return iconSizeComputed;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // compact chooses the layout; lsinfo exists only in the full layout, so it is never
        // touched in compact mode.
        if (convertView == null) {
            // Inflate a new view hierarchy
            convertView = mActivity.getLayoutInflater(null).inflate(compact ? R.layout.browser_list_item_compact : R.layout.browser_list_item, parent, false);

            holder = new ViewHolder();
            holder.archive = (TextView) convertView.findViewById(R.id.archive);
            if(DEFAULT_COLOR == 0){
               DEFAULT_COLOR = holder.archive.getTextColors().getDefaultColor();
            }
            if(!compact) {
                holder.lsinfo = (TextView) convertView.findViewById(R.id.lsinfo);
                holder.lsinfo.setVisibility(StaticInterface.pref.getHideLsInfo()? View.GONE : View.VISIBLE);
            }
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Sizes are reapplied on every call because recycled rows may predate a zoom change.
        holder.archive.setTextSize(TypedValue.COMPLEX_UNIT_PX, archiveTxtSizeSize);
        int computedIconSize;
        if(!compact) {
            holder.lsinfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, lsTxtSizeSize);
            computedIconSize = getComputedIconSize(holder.lsinfo,holder.archive);
        } else {
            computedIconSize = iconSizeCompact;
        }

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(computedIconSize, computedIconSize);
        holder.icon.setLayoutParams(layout);

        final SMBFileroot f = getItem(position);
        holder.file = f;
        // Without a loaded icon the item is always requested again
        boolean requestMime = true;
        synchronized (f){
            boolean undef = f.getMime().equals("UND");
            String name = f.getName();
            // Set graphic content
            Bitmap icon = f.getIcon();
            // Without an icon the quick icon is shown and the item requested; with one, it is
            // requested only while its mime is still UND.
            if (icon == null) {
                icon = MimeType.getQuickIcon(mActivity.getBaseContext(), f);
            } else {
                requestMime = undef;
            }
            holder.icon.setImageBitmap(icon);
            int textColor = DEFAULT_COLOR;
            int style = Typeface.NORMAL;

            // Later assignments win, so green for selected beats yellow for containing, which
            // beats red for a dead link.
            if (f.isLink()) {
                if(!compact) {
                    name += " -> " + f.getLink();
                };
                style = Typeface.ITALIC;
                if(f.isDeadlink()){
                    //link muerto
                    textColor = Color.RED;
                }
            }
            if(containsSelected[position]){
                textColor = Color.YELLOW;
            }
            if(selected[position]){
                textColor = Color.GREEN;
            }

            holder.archive.setTextColor(textColor);
            holder.archive.setTypeface(Typeface.DEFAULT, style);

            holder.archive.setText(name);
            if(!compact) {
                holder.lsinfo.setText(f.getLsInfo());
            }
        }
        if (requestMime) {
            requestItemMime(f);
        }

        return(convertView);
    }

    /**
     * Returns false for a null name or a duplicate insertion, true otherwise. An existing row is
     * reloaded; if gone it is removed and the flags shift down, e.g. removing row 1 of 4 copies
     * old rows 0, 2 and 3. Its icon is cleared either way.
     */
    public synchronized boolean updater(SMBFileroot browserPathFileRoot, String name){

        if(name!=null) {

            for(int i=0;i<getCount();i++){
                SMBFileroot o = getItem(i);
                if(o.getName().equals(name)) {
                    o.reload();
                    if(!o.exists()){
                        remove(o);
                        //ESTAMOS ELIMINANDO
                        boolean[] b1 = new boolean[getCount()];
                        boolean[] b2 = new boolean[getCount()];
                        for(int k=0;k<getCount();k++){
                            if(k<i){
                                b1[k] = selected[k];
                                b2[k] = containsSelected[k];
                            } else {
                                b1[k] = selected[k+1];
                                b2[k] = containsSelected[k+1];
                            }
                        }
                        selected = b1;
                        containsSelected = b2;
                    }
                    o.setIcon(null);
                    return true;
                }
            }
            // A new child is inserted before the first item it sorts below. For 3 rows with the
            // new item between rows 0 and 1 the flags become old 0, false, old 1, old 2, always
            // read from the old arrays.
            SMBFileroot f = browserPathFileRoot.newChild(name);

            //----- Insert in order
            boolean[] b1 = new boolean[getCount()+1];
            boolean[] b2 = new boolean[getCount()+1];
            boolean wasAdded=false;
            final int count = getCount();
            int k = 0;
            for(k=0;k<count;k++){
                int c = f.compareTo(getItem(k));
                if(c<0){
                    if(!wasAdded) {
                        //añadir en esta posición
                        b1[k]=false;
                        b2[k]=false;
                        wasAdded = true;
                        insert(f,k);
                    }
                    b1[k+1] = selected[k];
                    b2[k+1] = containsSelected[k];
                } else if(c>0){
                    b1[k] = selected[k];
                    b2[k] = containsSelected[k];
                } else {
                    //Ya existe, algo inesperado
                    if(wasAdded) {
                        throw new RuntimeException("Unexpected");
                    }
                    SMsg.e(LOG_TAG, "Found existing object");
                    return false;
                }
            }
            // Sorting after every item appends it at the end with clear flags.
            if(!wasAdded){
                add(f);
                b1[k]=false;
                b2[k]=false;
            }
            selected = b1;
            containsSelected = b2;
            return true;
        }
        return false;
    }
    /**
     * Compact grid columns are as wide as the compact icon.
     */
    public static int getCompactColumnWidth() {
        return iconSizeCompact;
    }
}
