/*
 * Shows a pushed message's title and content from the extras of the intent that started it; a
 * missing extra gives null, which leaves its text view empty.
 */
package com.renralia.companion;

import android.os.Bundle;
import android.widget.TextView;

import com.renralia.companion.base.BaseActivity;

/**
 * Shows a pushed message: the extras "title" and "content".
 */
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message);
        ((TextView) findViewById(R.id.push_message_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.push_message_content)).setText(getIntent().getStringExtra("content"));
    }
}
