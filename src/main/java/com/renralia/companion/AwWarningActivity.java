/*
 * Shows the feature's warning text with tappable links. Declining closes the screen; continuing
 * opens AwDownloadActivity and also closes this one, so Back from the download screen skips this
 * warning.
 */
package com.renralia.companion;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.view.HtmlHelper;

public class AwWarningActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aw_warning);
        getWindow().setBackgroundDrawableResource(R.color.aw_content_bg);
        TextView textView = (TextView) findViewById(R.id.aw_text);
        String html = getString(R.string.aw_warning_text);
        final Spanned spanned = Html.fromHtml(html);
        // The spans are processed before setText, so the text shown already carries those changes.
        // LinkMovementMethod below is what makes the link spans respond to taps.
        HtmlHelper.processLinks(spanned);
        textView.setText(spanned);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.aw_not_enable_btn).setOnClickListener(this);
        findViewById(R.id.aw_enable_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aw_not_enable_btn:
                finish();
                break;
            case R.id.aw_enable_btn:
                openDownloadActivity();
                break;

            default:
                break;
        }
    }

    private void openDownloadActivity() {
        startActivity(new Intent(this, AwDownloadActivity.class));
        finish();
    }
}
