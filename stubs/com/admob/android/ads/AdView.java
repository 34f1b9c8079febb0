// Stand-in for the ad SDK's banner view: it shows no ads. Enabled or not is the View's own state.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads no ads, so it has nothing to tell the listener. */
	public void setAdListener(SimpleAdListener listener) {
	}
}
