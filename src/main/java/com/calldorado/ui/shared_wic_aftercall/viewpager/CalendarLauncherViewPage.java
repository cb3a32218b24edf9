/*
 * A view-pager action tab with no page of its own: selecting it opens a calendar app at the
 * current moment, then asks the base class to minimize the WIC. It supplies only a calendar icon,
 * a null root view and the action-tab flag. It relies on the base class for the context, the
 * aftercall flag and minimizeWic.
 */
package com.calldorado.ui.shared_wic_aftercall.viewpager;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import app.ads.AppLog;

import com.calldorado.android.R;

public class CalendarLauncherViewPage extends CalldoradoFeatureView {

    private static final String TAG = "CalendarLauncherViewPag";



    public CalendarLauncherViewPage(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View getRootView() {
        // Returning null makes ViewPagerAdapter put its 10x10 placeholder layout in this page's
        // slot.
        return null;
    }

    @Override
    public Drawable getIcon() {
        return AppCompatResources.getDrawable(context, R.drawable.cdo_ic_calendar);
    }

    @Override
    public boolean isActionTab() {
        return true;
    }


    @Override
    public void onSelected() {
        try {
            AppLog.log(TAG, "onSelected: ");
            long startMillis = System.currentTimeMillis();
            // Builds the calendar provider's time path with the current epoch milliseconds
            // appended, which asks a calendar app to show that moment.
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, startMillis);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(builder.build());
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context; here the flag is added only while isAftercall is false.
            if(!isAftercall){
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Checking resolveActivity first avoids an ActivityNotFoundException and shows a toast
            // instead; minimizeWic runs in either case.
            if (context.getPackageManager() != null && intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }else{
                Toast.makeText(context, "No calendar app found", Toast.LENGTH_SHORT).show();
            }
            minimizeWic();
        } catch (Exception e) {

        }
    }
}
