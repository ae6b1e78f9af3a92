/*
 * Compound LinearLayout that inflates R.layout.scriptoption into itself and keeps that layout's
 * icon and text views. Both constructors run init, so the fields are set before any setter is
 * called.
 */
package os.tools.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.tools.scriptmanager.R;

public class scriptOption extends LinearLayout {
    ImageView icon;
    TextView text;

    public scriptOption(Context context) {
        super(context);
        init(context);
    }

    public scriptOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflating with this as root attaches the layout's children to this view, and findViewById
     * returns null if the layout lacks either id.
     */
    private void init(Context context) {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = li.inflate(R.layout.scriptoption, this);
        text = (TextView) v.findViewById(R.id.text);
        icon = (ImageView) v.findViewById(R.id.icon);
    }

    public void setImageResource(int resId, boolean enabled) {

        setImageViewIcon(icon, resId, enabled);
    }

    /**
     * Because it is static and public it works on any ImageView, not only icon. Enabled shows the
     * resource as is, and disabled shows the grayed bitmap from Bitmaps.getBitmapGrayedResource.
     */
    public static void setImageViewIcon(ImageView iv, int resId, boolean enabled) {
        if (enabled) {
            iv.setImageResource(resId);
        } else {
            iv.setImageBitmap(Bitmaps.getBitmapGrayedResource(resId));
        }
    }

    public void setText(int resId) {
        text.setText(resId);
    }

    public void setTextVisibility(int vis) {
        text.setVisibility(vis);
    }
}
