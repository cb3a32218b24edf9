package app.ads;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLayoutTest {

    @Test
    public void buildsAndFillsTheViewCuttingLongHeadlines() {
        NativeAdLayout layout = new NativeAdLayout(RuntimeEnvironment.getApplication(), "320x100");
        layout.initViews();
        layout.populateAd(new NativeAd("A headline of forty characters, exactly.", "body", "Install"));
        TextView headline = (TextView) layout.nativeAdView.getHeadlineView();
        assertEquals("A headline of forty characters..", headline.getText().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL, headline.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(layout.nativeAdView.getLayoutParams().height,
                com.calldorado.util.CustomizationUtil.convertDpToPixel(100, RuntimeEnvironment.getApplication()));
    }
}
