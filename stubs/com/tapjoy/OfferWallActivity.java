// Stand-in for the Tapjoy offers SDK, which cannot be had here: its offer wall, a plain screen
// with no offers on it.
package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("No offers");
		setContentView(text);
	}
}
