// Stand-in for the horizontal list library's HListView (it.sephiroth, not served), made from XML.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {
    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
