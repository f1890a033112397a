package com.teldetro.pos.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.teldetro.pos.R;
import com.teldetro.pos.utils.LocaleHelper;

/**
 * The main screen: the tab pages in a ViewPager.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.pager);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
