/*
 * Shows a three-page swipeable introduction and then hands over to the main screen. A
 * FragmentPagerAdapter builds one GuidePageFragment per page, and each fragment picks its picture,
 * title and text from its page index. The activity listens for page changes so the start button
 * appears only on the last page. The guide is marked as shown in onCreate, as soon as the screen
 * opens, so it counts as seen even if the user leaves before pressing start.
 */
package com.renralia.companion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralia.companion.settings.DeviceSettings;

public class GuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private ViewPager pager;
    private Button startButton;
    private GuidePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        pager = (ViewPager) findViewById(R.id.pager);
        startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(this);
        
        // The pager must get its adapter here, because the page count and the fragments all come
        // from GuidePagerAdapter.
        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        
        DeviceSettings.setGuideShown(this);
    }

    public static class GuidePageFragment extends Fragment{
        int position=0;
        
        /**
         * The index is passed through the arguments Bundle rather than a constructor because the
         * framework recreates fragments with the no-argument constructor, and arguments survive
         * that recreation.
         */
        public static GuidePageFragment newInstance(int position){
            GuidePageFragment f = new GuidePageFragment();
            // Supply the position as an argument.
            Bundle args = new Bundle();
            args.putInt("extra_position", position);
            f.setArguments(args);
            return f;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // If no arguments are present, position stays 0, so the first page's content is shown.
            Bundle args = getArguments();
            if(args != null){
                position = args.getInt("extra_position");
            }
            
            int iconResource;
            int titleResource;
            int messageResource1;
            int messageResource2;
            
            // Any index other than 1 or 2 falls through to the first page's content, so index 0
            // and unexpected values look the same.
            if(position == 1){
                iconResource = R.drawable.pic_yindao_2;
                titleResource = R.string.push_management;
                messageResource1 = R.string.push_introduction;
                messageResource2 = R.string.push_introduction_second;
            }
            else if(position == 2){
                iconResource = R.drawable.pic_yindao_3;
                titleResource = R.string.adundant_apps;
                messageResource1 = R.string.apps_message1;
                // -1 acts as a marker meaning this page has no second message; it is checked
                // below.
                messageResource2 =-1;
            }
            else{
                iconResource = R.drawable.pic_yindao_1;
                titleResource = R.string.voice_search;
                messageResource1 = R.string.voice_search_message1;
                messageResource2 = R.string.voice_search_message2;
            }
            
            View content = inflater.inflate(R.layout.view_pager_guide, null);
            content.setBackgroundResource(R.drawable.bg_yindao_1);
            content.findViewById(R.id.icon).setBackgroundResource(iconResource);
            TextView title = (TextView) content.findViewById(R.id.title);
            title.setText(titleResource);
            TextView message = (TextView) content.findViewById(R.id.message);
            TextView message2 = (TextView) content.findViewById(R.id.second_message);
            message.setText(messageResource1);
            if(messageResource2!=-1)
            message2.setText(messageResource2);
            else
            	message2.setVisibility(View.INVISIBLE);
            
            // Every page inflates its own indicator row and highlights only the dot at its own
            // index, so for position 1 the second child gets dot_1.
            LinearLayout indicator = (LinearLayout) content.findViewById(R.id.indicator);
            View dot = indicator.getChildAt(position);
            dot.setBackgroundResource(R.drawable.dot_1);
            
            return content;
        }
    }

    private class GuidePagerAdapter extends FragmentPagerAdapter{

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            return GuidePageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the three cases handled in onCreateView and the last-page check in
            // onPageSelected.
            return 3;
        }
        
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Index 2 is the last of the three pages, so the start button is shown only once the user
        // reaches the end.
        if (position == 2) {
            startButton.setVisibility(View.VISIBLE);
        } else {
            startButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.start:
            // The activity finishes first, and the NEW_TASK and CLEAR_TASK flags then start
            // MainActivity in a fresh task, so Back cannot return to the guide.
            finish();
            Intent intent = new Intent(GuideActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            break;
        default:
            break;
        }
    }
}
