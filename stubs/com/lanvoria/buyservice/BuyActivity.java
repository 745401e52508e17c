// Stand-in for the purchase screen: there is no store here, so it only says so.
package com.lanvoria.buyservice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvoria.app.crmtrial3.R;

public class BuyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView testo = new TextView(this);
        testo.setText(R.string.buy_unavailable);
        setContentView(testo);
    }
}
