/*
 * Lets the user enter a bid between the min and max extras that is no more than the current user's
 * points, and returns it as the "value" extra with RESULT_OK. A max of 0 means unlimited.
 * Confirming checks the entry first; the second button returns a value of 0; the third closes
 * without setting a result, so the caller gets Android's default RESULT_CANCELED.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class BidPicker extends Activity implements View.OnClickListener {
    private int minBid;
    private int maxBid;
    private int initBid;
    private TextView labelView;
    private EditText bidInput;

    /**
     * Missing extras read as 0, and an initial bid of 0 falls back to the minimum: min 10 with no
     * init pre-fills 10.
     */
    private void readIntent() {
        final Intent intent = getIntent();
        minBid = intent.getIntExtra("min", 0);
        maxBid = intent.getIntExtra("max", 0);
        initBid = intent.getIntExtra("init", 0);
        if (initBid == 0) {
            initBid = minBid;
        }
    }

    private void bindViews() {
        labelView = (TextView) findViewById(R.id.wy_text);
        bidInput = (EditText) findViewById(R.id.wy_edit);

        // The label shows the minimum, the maximum or the unlimited text, and the user's current
        // points.
        labelView.setText(String.format(getString(R.string.wy_label_about_make_a_bet), String.valueOf(minBid),
                maxBid == 0 ? getString(R.string.wy_label_unlimited) : String.valueOf(maxBid), WiGame.getCurrentUser().getPoint()));
        bidInput.setText(String.valueOf(initBid));

        final Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        final Button btn2 = (Button) findViewById(R.id.wy_button2);
        btn2.setOnClickListener(this);
        final Button btn3 = (Button) findViewById(R.id.wy_button3);
        btn3.setOnClickListener(this);
    }

    /**
     * Checks run in order: below min, above a nonzero max, then above the user's points. With min
     * 10, max 0 and 50 points, entering 5 hits the first toast, 60 hits the points toast, and 30
     * is returned.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.wy_button) {
            final int value = ImageLoader.parseInt(bidInput.getText().toString().trim());
            if (value < minBid) {
                Toast.makeText(this, R.string.wy_toast_bid_is_less_than_min, Toast.LENGTH_SHORT).show();
            } else if (maxBid > 0 && value > maxBid) {
                Toast.makeText(this, R.string.wy_toast_bid_is_larger_than_max, Toast.LENGTH_SHORT).show();
            } else if (value > WiGame.getCurrentUser().getPoint()) {
                Toast.makeText(this, R.string.wy_toast_bid_is_larger_than_your_points, Toast.LENGTH_SHORT).show();
            } else {
                final Intent data = new Intent();
                data.putExtra("value", value);
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (id == R.id.wy_button2) {
            final Intent data = new Intent();
            data.putExtra("value", 0);
            setResult(RESULT_OK, data);
            finish();
        } else if (id == R.id.wy_button3) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_bid_picker);

        readIntent();
        bindViews();
    }
}
