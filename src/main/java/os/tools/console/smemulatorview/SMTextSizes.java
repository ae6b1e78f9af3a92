/*
 * Works out how many monospace console columns fit on the default display for a given font size,
 * measured on the short (portrait) side and the long (landscape) side. Every measurement sets a
 * monospace, anti-aliased Paint to the size converted by convertToDIP, takes the pixel width of
 * one 'X' and divides a display side by it. getAvailablesFonts sweeps a range of sizes, keeps a
 * few representative ones and adds the custom size from Preferences, returning fontSizeCols
 * entries. composeFSInfo turns one entry into a label, and computeTextSizes fills the cell metrics
 * used for drawing.
 */
package os.tools.console.smemulatorview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;

/**
 * This class is use to compute the font metrix, aka the number of columun Console based on availble screen size and font size,
 * it also used to produced the list of available fonts along with their number for comlumun.
 */
public class SMTextSizes {


    private final static char EXAMPLE_CHAR[] = {'X'};
    public static final int DEFAULT_FONT = 11;

    /**
     * A non-positive size gives a fixed label. Otherwise the label is prefixed with "C: " when the
     * size equals the current one; for example, (11, 40, 11) gives "C: 11 => 40 Columns".
     */
    public static String composeFSInfo(int fontSize, int nCols, int curentFont) {
        if (fontSize <= 0) return "Proportional-Deprecated";
        return ((fontSize == curentFont) ? "C: " : "") + fontSize + " => " + nCols + " Columns";

    }

    /**
     * The value is applied as density-independent pixels, so it scales with screen density only,
     * and the float result is truncated to an int.
     */
    private static int convertToDIP(Context context, int sp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp, r.getDisplayMetrics());
    }

    /*
    * Compute the number of Columns per line (in dim) for given font size fs(in sp)
     */
    public static int getColsForFont(Context context, int fontSize) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        paint.setTextSize(convertToDIP(context, fontSize));
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        // update con abatr according to new font width!
        int ft_wdh = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
        // Integer division floors the count. For example, a 720 px short side and an 18 px
        // character give 40 columns.
        int vnCols = Math.min(disp.getHeight(), disp.getWidth()) / ft_wdh;
        return vnCols;
    }

    /*
    * Compute/adjust the list of the availabel fonts
     */
    public static Vector getAvailablesFonts(Context context) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);

        int vnCols_lnd;
        int vnCols;
        int prevCols=-1;
        Vector<fontSizeCols>  fontList = new Vector<fontSizeCols>();
        int ft_wdh;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int  min_dim = Math.min(disp.getHeight(), disp.getWidth());
        int  max_dim = Math.max(disp.getHeight(), disp.getWidth());

        // Sizes whose portrait column count exceeds a fifth of the short side in pixels are never
        // kept.
        int max_col=min_dim/5; // do not go bigger than 1/5
        // 1/ Add big fonts
        Vector<fontSizeCols>  oneS = new Vector<fontSizeCols>();
        // Sizes run from 4 up to below a quarter of the short side. Larger sizes give wider
        // characters, so the column count falls as i grows.
        for(int i=4;i<min_dim/4; i++) {
            paint.setTextSize(convertToDIP(context, i));
            ft_wdh = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
            vnCols = min_dim / ft_wdh;
            vnCols_lnd = max_dim / ft_wdh;
            // only sizes giving a new column count are considered
            if(vnCols != prevCols){
                // Sizes giving 36 columns or more form the main list. Those giving 26 to 35
                // columns go to oneS, which is thinned and appended later. prevCols is updated
                // even when neither range matches.
                if(vnCols<=max_col && vnCols >=36){
                    fontList.add(new fontSizeCols(i,vnCols,vnCols_lnd));
                }
                else{
                    if(vnCols<=max_col && vnCols >=26){
                        oneS.add(new fontSizeCols(i,vnCols,vnCols_lnd));
                    }
                }
                prevCols=vnCols;
            }
        }
        // we might not have 36, case small screen WVGA
        if(fontList.size() <=0 ){
            // prepare a fallback
            paint.setTextSize(convertToDIP(context, /*fontsize*/11));
            ft_wdh = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
            vnCols = min_dim / ft_wdh;
            vnCols_lnd = max_dim / ft_wdh;
            fontList.add(new fontSizeCols(11,vnCols,vnCols_lnd));
        }
        else {
            // add default
            paint.setTextSize(convertToDIP(context, /*fontsize*/11));
            ft_wdh = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
            vnCols = min_dim / ft_wdh;
            vnCols_lnd = max_dim / ft_wdh;
            fontSizeCols  Default_L = new fontSizeCols(/*fontsize*/11,vnCols,vnCols_lnd);
            // add  medium
            int fnt_sz= (Default_L.fontSize +fontList.firstElement().fontSize)/2;
            Vector <fontSizeCols> fontTmp = new Vector<fontSizeCols>();
            // Here and below, an entry whose portrait count equals the default's is dropped, so
            // two entries never show the same column count as size 11.
            if(Default_L.nColsPor != fontList.firstElement().nColsPor)
                fontTmp.add(fontList.firstElement());
            paint.setTextSize(convertToDIP(context, fnt_sz));
            ft_wdh = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
            vnCols = min_dim / ft_wdh;
            vnCols_lnd = max_dim / ft_wdh;
            fontSizeCols m_fontsize = new fontSizeCols(fnt_sz,vnCols,vnCols_lnd);
            if(Default_L.nColsPor != m_fontsize.nColsPor)
                fontTmp.add(m_fontsize);
            // add fb 11
            fontTmp.add(Default_L);
            // add medium smaller
            fnt_sz= (Default_L.fontSize +fontList.lastElement().fontSize)/2;


            paint.setTextSize(convertToDIP(context, fnt_sz));
            ft_wdh = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
            vnCols = min_dim / ft_wdh;
            vnCols_lnd = max_dim / ft_wdh;
            fontSizeCols  ms_fontsize = new  fontSizeCols(fnt_sz,vnCols,vnCols_lnd);
            if(Default_L.nColsPor != ms_fontsize.nColsPor)
                fontTmp.add(ms_fontsize);

            if(fontList.lastElement().nColsPor != ms_fontsize.nColsPor)
                fontTmp.add(fontList.lastElement());
            // The list is rebuilt from up to five entries in this order: first kept size, medium,
            // 11, medium-smaller, last kept size.
            fontList=fontTmp; // keepfontList as v2 now!
        }
        // oneS is cut to three entries: first, middle and last. An even count first loses its
        // second-to-last entry, so the middle index is exact. For example, 6 entries become 5, and
        // indices 0, 2 and 4 are kept.
        if(oneS.size() >3 ){
            if(oneS.size() % 2 ==0)
                oneS.remove(oneS.size()-2);
            Vector<fontSizeCols> single=new Vector<fontSizeCols>();
            single.add(oneS.get(0));
            single.add(oneS.get(oneS.size()/2));
            single.add(oneS.get(oneS.size()-1));
            oneS=single;
        }
        for(int j=0;j<oneS.size();j++)
            fontList.add(oneS.get(j));
        // If the custom size is already listed, the list is returned unchanged and unsorted.
        // Otherwise the size is measured, added and the whole list is sorted by ascending font
        // size.
        if(Preferences.getFontSizeCustom(context)>0){
            int defFs= Preferences.getFontSizeCustom(context);
            int FontIx;
            for( FontIx=0;FontIx<fontList.size(); FontIx++){
                if(fontList.get(FontIx).fontSize ==defFs)
                    break;
            }
            if(FontIx < fontList.size()) return fontList;
            // add custom font
            paint.setTextSize(convertToDIP(context, defFs));
            ft_wdh = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
            vnCols = min_dim / ft_wdh;
            vnCols_lnd = max_dim / ft_wdh;
            fontList.add(new fontSizeCols(defFs,vnCols,vnCols_lnd));
            Collections.sort(fontList,new Comparator<fontSizeCols>(){
                public int compare(fontSizeCols fs_a,fontSizeCols fs_b){
                    return (fs_a.fontSize - fs_b.fontSize);
                }
            });
        }
        return fontList;
    }


    /**
     * Fills dimensions with the character width, the line spacing, the ascent and their sum, and
     * returns the configured Paint. The array must have exactly four slots.
     */
    public static Paint computeTextSizes(int fontSize, int[] dimensions) {
        // get Context, for coverting fontSize to DIP
        Context context = SManagerApp.getContext();
        if (dimensions.length != 4)
            throw new RuntimeException("Dimension must be 4");
        Paint paint = new Paint();
        int charWidth = 6;
        // Only positive sizes measure the width. For other sizes the Paint uses a raw size of 21,
        // and charWidth stays at 6.
        if (fontSize > 0) {
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setAntiAlias(true);
            paint.setTextSize(convertToDIP(context, fontSize));
            charWidth = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
        } else {
            paint.setTextSize(21);
            paint.setAntiAlias(true);

            char[] ASCIIChars = new char[1];

            int maxWidth = -1;
            for (int ASCIICharsIndex = 32/*' '*/; ASCIICharsIndex < 127 /*'~'*/; ++ASCIICharsIndex) {
                ASCIIChars[0] = (char) ASCIICharsIndex;
                int charMeasurementWidth = (int) paint.measureText(ASCIIChars, 0, 1);
                if (charMeasurementWidth > maxWidth) {
                    maxWidth = charMeasurementWidth;
                }
            }

            charWidth = 6;

            int height = maxWidth * 7 / 10;
        }
        // Android reports ascent as a negative offset above the baseline, so ceil rounds it toward
        // zero. For example, a spacing of 19.2 becomes 20 and an ascent of -15.3 becomes -15,
        // which makes dimensions[3] equal 5.
        int lineSpacing = (int) Math.ceil(paint.getFontSpacing());
        int ascent = (int) Math.ceil(paint.ascent());
        dimensions[0] = charWidth;
        dimensions[1] = lineSpacing;
        dimensions[2] = ascent;
        dimensions[3] = lineSpacing + ascent;
        return paint;
    }
}
