/*
 * Setup step with one layout and a next button that starts SetupActivity with PAIR_NEW_DEVICE set
 * to true, so setup goes on to pairing a new watch.
 */
package com.renralia.companion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renralia.companion.base.BaseActivity;
import com.renralia.wear.companion.setup.SetupActivity;

/**
 * The step after the hand choice: shows where the crown sits, then opens the pairing of a new
 * watch, as the login does.
 */
public class CrownChooseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crown_choose);
        // mActionBar comes from BaseActivity and can be null, so the title is set only when there
        // is one.
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.choose_crown);
        }
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen stays on the back stack under setup, as nothing finishes it.
                Intent intent = new Intent(CrownChooseActivity.this, SetupActivity.class);
                intent.putExtra(SetupActivity.PAIR_NEW_DEVICE, true);
                startActivity(intent);
            }
        });
    }
}
