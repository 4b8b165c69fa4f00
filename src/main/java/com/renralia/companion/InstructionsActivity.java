package com.renralia.companion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.renralia.companion.base.BaseActivity;
import com.renralia.watch.common.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Lists the instruction topics and opens InstrucImageActivity for the topic the user taps. Each
 * tap first checks for a network connection, because the instruction images are loaded from the
 * network; with no connection it shows a toast and opens nothing. Each topic view maps to a fixed
 * index from 0 to 12, passed as the "instrucIndex" extra, and that index must match the order of
 * the title and URL tables in InstrucImageActivity. The Umeng analytics calls in onResume and
 * onPause mark when this screen becomes visible and when it stops being visible.
 */
public class InstructionsActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        findViewById(R.id.tv_connect_android).setOnClickListener(this);
        findViewById(R.id.tv_connect_ios).setOnClickListener(this);
        findViewById(R.id.tv_watchface_instruc).setOnClickListener(this);
        findViewById(R.id.tv_voice_instruc).setOnClickListener(this);
        findViewById(R.id.tv_push_instruc).setOnClickListener(this);
        findViewById(R.id.tv_phone_instruc).setOnClickListener(this);
        findViewById(R.id.tv_taxi_instruc).setOnClickListener(this);
        findViewById(R.id.tv_download_instruc).setOnClickListener(this);
        findViewById(R.id.tv_battery_instruc).setOnClickListener(this);
        findViewById(R.id.tv_screenshot_instruc).setOnClickListener(this);
        findViewById(R.id.tv_appstyle_instruc).setOnClickListener(this);
        findViewById(R.id.tv_pay_instruc).setOnClickListener(this);
        findViewById(R.id.tv_sysupdate_instruc).setOnClickListener(this);

        getActionBar().setTitle(R.string.instructions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must stay paired with the onPause call below so the analytics agent sees a matching
        // start and end for this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        // With no network, no activity is started at all, not even one with a default index.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.net_error, Toast.LENGTH_LONG).show();
        } else {
            // Starts at 0, so a click from a view not listed in the switch opens the first topic.
            int instrucIndex=0;
            switch (v.getId()) {
            // The order here, 0 for Android connection up to 12 for system update, mirrors the
            // order of instructionTitleIds and instructionUrlArrayIds in InstrucImageActivity;
            // adding a topic means extending both places together.
            case R.id.tv_connect_android:
            	instrucIndex=0;
                break;
            case R.id.tv_connect_ios:
            	instrucIndex=1;
                break;
            case R.id.tv_watchface_instruc:
            	instrucIndex=2;
                break;
            case R.id.tv_voice_instruc:
            	instrucIndex=3;
                break;
            case R.id.tv_push_instruc:
            	instrucIndex=4;
                break;
            case R.id.tv_phone_instruc:
            	instrucIndex=5;
                break;
            case R.id.tv_taxi_instruc:
            	instrucIndex=6;
                break;
            case R.id.tv_download_instruc:
            	instrucIndex=7;
                break;
            case R.id.tv_battery_instruc:
            	instrucIndex=8;
                break;
            case R.id.tv_screenshot_instruc:
            	instrucIndex=9;
                break;
            case R.id.tv_appstyle_instruc:
            	instrucIndex=10;
                break;
            case R.id.tv_pay_instruc:
            	instrucIndex=11;
                break;
            case R.id.tv_sysupdate_instruc:
            	instrucIndex=12;
                break;
            }
            Intent intent = new Intent(InstructionsActivity.this, InstrucImageActivity.class);
            intent.putExtra("instrucIndex", instrucIndex);
            startActivity(intent);
        }
    }
}
