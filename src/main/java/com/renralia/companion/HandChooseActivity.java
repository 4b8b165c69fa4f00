package com.renralia.companion;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.settings.DeviceSettings;

/**
 * Lets the user pick which hand the watch is worn on, saves the choice and moves on to
 * CrownChooseActivity. onCreate marks the left hand as selected by default. onStart then applies
 * any hand already saved in DeviceSettings, and it does so again each time the screen comes back
 * into view. The two select methods keep the button state, label colours and chooser marks of both
 * sides in step. The saved value is read back from the right button's selected state.
 */
public class HandChooseActivity extends BaseActivity implements View.OnClickListener{

    private ImageButton leftHandButton;
    private ImageButton rightHandButton;
    private TextView leftHandLabel;
    private TextView rightHandLabel;
    private ImageView leftHandChooser;
    private ImageView rightHandChooser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_choose);
        
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.choose_hand);
        }
        leftHandButton = (ImageButton) findViewById(R.id.left_hand);
        rightHandButton = (ImageButton) findViewById(R.id.right_hand);
        leftHandLabel = (TextView) findViewById(R.id.left_hand_label);
        rightHandLabel = (TextView) findViewById(R.id.right_hand_label);
        leftHandChooser = (ImageView) findViewById(R.id.left_hand_chooser);
        rightHandChooser = (ImageView) findViewById(R.id.right_hand_chooser);
        
        leftHandButton.setOnClickListener(this);
        rightHandButton.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        
        // This is the default before any saved choice is known; onStart may replace it right
        // after.
        leftHandButton.setSelected(true);
        leftHandChooser.setVisibility(View.VISIBLE);
        rightHandButton.setSelected(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        String hand = DeviceSettings.getHand(this);
        // An empty or missing setting keeps the default. Any non-empty value other than
        // "HAND_LEFT" selects the right hand.
        if(!TextUtils.isEmpty(hand))
        {
            if("HAND_LEFT".equals(hand))
            {
                selectLeftHand();
            }
            else
            {
                selectRightHand();
            }
       }
    }

    /**
     * Updates both sides together, so exactly one button is selected and only its chooser mark is
     * visible.
     */
    private void selectLeftHand() {
        leftHandButton.setSelected(true);
        rightHandButton.setSelected(false);
        leftHandLabel.setTextColor(Color.parseColor("#ffffff"));
        rightHandLabel.setTextColor(Color.parseColor("#666666"));
        leftHandChooser.setVisibility(View.VISIBLE);
        rightHandChooser.setVisibility(View.GONE);
    }

    private void selectRightHand() {
        leftHandButton.setSelected(false);
        rightHandButton.setSelected(true);
        leftHandLabel.setTextColor(Color.parseColor("#666666"));
        rightHandLabel.setTextColor(Color.parseColor("#ffffff"));
        leftHandChooser.setVisibility(View.GONE);
        rightHandChooser.setVisibility(View.VISIBLE);
    }

    private void goToCrownChoose() {
        // Only the right button's state is checked, so whenever it is not selected the value saved
        // is "HAND_LEFT".
        DeviceSettings.setHand(this, rightHandButton.isSelected() ? "HAND_RIGHT" : "HAND_LEFT");
        // This activity is not finished, so Back from the crown screen returns here, and onStart
        // restores the saved hand.
        startActivity(new Intent(this, CrownChooseActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.next:
            goToCrownChoose();
            break;
        case R.id.left_hand:
            selectLeftHand();
            break;
        case R.id.right_hand:
            selectRightHand();
            break;
        }
    }

}
