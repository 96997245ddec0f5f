// Replacement for the FancyCoverFlow library's view: a plain Gallery of the adapter's items.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {
	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
