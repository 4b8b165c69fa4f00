/*
 * Lets the user pick a weight on a WheelPicker and returns it to the caller with RESULT_OK, as a
 * string extra under "extra_weight". The starting value comes from the same extra in the launching
 * intent.
 */
package com.renralia.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.view.WheelPicker;

public class ChooseWeightActivity extends BaseActivity implements View.OnClickListener {
    WheelPicker wheelPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_weight);
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.label_weight);
        }
        // Missing, non-numeric or non-positive input falls back to 50. "72" starts at 72, while
        // null, "abc" and "0" start at 50; parse errors are swallowed.
        int value = 0;
        if (getIntent() != null) {
            try {
                value = Integer.parseInt(getIntent().getStringExtra("extra_weight"));
            }
            catch (Exception e) {
            }
        }
        wheelPicker = (WheelPicker) findViewById(R.id.tunewheel);
        wheelPicker.setup(value <= 0 ? 50 : value, 220, 10);
        findViewById(R.id.save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                Intent data = new Intent();
                // Uses the same key as the input extra, so the caller reads and supplies the value
                // the same way.
                data.putExtra("extra_weight", String.valueOf(wheelPicker.getValue()));
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

}
