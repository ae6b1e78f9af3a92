package os.tools.console;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Vector;

import os.tools.console.smemulatorview.SMTextSizes;
import os.tools.console.smemulatorview.fontSizeCols;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;

public abstract class FontSizeSelector extends AlertDialog.Builder {
    /**Escoge el valor por defecto*/
    private int mFontSize;
    private Context mContext;

    public FontSizeSelector(Context context,int defaultSize){
        super(context);
        mFontSize=defaultSize;
        mContext=context;
    }
    
    @Override
    public AlertDialog create() {
            //Se debe crear antes de crear el builder
            final Vector<fontSizeCols> availablesFonts=SMTextSizes.getAvailablesFonts(mContext);
        
            
            //Generar la cadena según los valores de cada
            String[] availablesFontsStrings=new String[availablesFonts.size()];
            // Stays -1 when the current size is not in the list, so no item is shown checked.
            int oldSelection=-1;//No hay seleccion por defecto
            for(int i=0;i<availablesFonts.size();i++){
                fontSizeCols row=availablesFonts.get(i); 
                if(mFontSize==row.fontSize){
                    oldSelection=i;
                } 
                

                availablesFontsStrings[i]=SMTextSizes.composeFSInfo(row.fontSize,row.nColsPor,Preferences.getFontSizeCustom(mContext));
            } 
            
            
            
            setSingleChoiceItems(availablesFontsStrings,oldSelection , new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int item) {
                    // The item index maps directly to the same position in availablesFonts.
                    FontSizeSelector.this.onClick(availablesFonts.get(item));
                } 
            });
            
            setNegativeButton(R.string.close,null); 
            return super.create(); 
    }
    
    /**
     * Cambia el valor por defecto
     * @param val
     */
    public void setDefaultSize(int val){
        mFontSize=val;
    }
    
    
    
    @Override
    public AlertDialog show() {
        return super.show();
    }
    
    /**
     * Se llama al escoger un tamaño de la lista
     * @param sel
     */
    protected abstract void onClick(fontSizeCols sel);
    

 
}
