/*
 * Adapts a list of feature views to a ViewPager and uses each feature's root view directly as the
 * page object, so page identity is plain reference equality. Pages are added to and removed from
 * the pager container as the pager instantiates and destroys them, and a feature with no view gets
 * a tiny placeholder. When the primary page changes, the adapter passes that page's view to the
 * WrapContentViewPager through setCurrentView and records the position in currentPosition.
 */
package com.calldorado.ui.shared_wic_aftercall.viewpager;

import android.content.Context;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ads.AppLog;

import com.calldorado.ui.views.custom.WrapContentViewPager;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    public static final String TAG = ViewPagerAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<CalldoradoFeatureView> featureViews;
    private int currentPosition = -1;
    /**
     * The constructor fills this with one null entry per feature view.
     */
    private ArrayList<Bundle> savedStates = new ArrayList<>();


    public ViewPagerAdapter(Context context, ArrayList<CalldoradoFeatureView> calldoradoFeatureViews, WrapContentViewPager viewPager) {
        this.context = context;
        this.featureViews = calldoradoFeatureViews;

        for (int i = 0; i < featureViews.size(); i++) {
            savedStates.add(null);
        }

        ((ViewPager) viewPager).setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                AppLog.log(TAG, "onDrag: ");
                return false;
            }
        });
    }

    public void setFeatureViews(ArrayList<CalldoradoFeatureView> featureViews) {
        this.featureViews = featureViews;
        // notifyDataSetChanged makes the pager query getCount and its pages again against the new
        // list.
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AppLog.log(TAG, "instantiateItem: ");
        View view = featureViews.get(position).getRootView();

        // Small placeholder for features without a view
        if (view == null) {
            view = new LinearLayout(context);
            ((LinearLayout) view).setLayoutParams(new LinearLayout.LayoutParams(10, 10));
        }

        // A view can have only one parent, so a root view still attached elsewhere, for example
        // from an earlier instantiation, is detached first; otherwise addView would throw.
        if (view.getParent() != null){
            ViewGroup viewGroup = (ViewGroup)view.getParent();
            viewGroup.removeView(view);
        }

        container.addView(view);
        // The view itself serves as the page key, which isViewFromObject compares by identity.
        return view;
    }

    @Override
    public int getCount() {
        return featureViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        AppLog.log(TAG, "destroyItem: ");
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // currentPosition starts at -1, so the first call always runs, and later calls for the
        // same position do nothing. The object must be a ViewGroup and the container a
        // WrapContentViewPager, or the casts throw.
        if (position != currentPosition) {
            ViewGroup fragment = (ViewGroup) object;
            WrapContentViewPager pager = (WrapContentViewPager) container;
            if (fragment != null) {
                currentPosition = position;
                pager.setCurrentView(fragment);
            }
        }
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        super.startUpdate(container);
    }
}
