package com.calldorado.android.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ads.LocalizedStrings;

import com.calldorado.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CdoActivitySettingsBindingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LayoutInflater inflater = LayoutInflater.from(context);

    @Test
    public void inflateAndBindGiveTheLayoutsViewsWithTheLabelsSetOnceBindingsRun() {
        View inflated = inflater.inflate(R.layout.cdo_activity_settings, null);
        for (CdoActivitySettingsBinding binding : new CdoActivitySettingsBinding[] {
                CdoActivitySettingsBinding.inflate(inflater), CdoActivitySettingsBinding.bind(inflated)}) {
            View root = binding.getRoot();
            assertSame(root, binding.baselayout);
            assertSame(root.findViewById(R.id.scrollview), binding.scrollview);
            assertSame(root.findViewById(R.id.darkMode), binding.darkMode.getRoot());
            assertSame(root.findViewById(R.id.location), binding.location.getRoot());
            assertSame(root.findViewById(R.id.version), binding.version.getRoot());
            assertSame(root.findViewById(R.id.view_breaker4), binding.viewBreaker4);
            assertSame(root.findViewById(R.id.toolbar), binding.toolbar.getRoot());

            assertTrue(binding.hasPendingBindings());
            binding.executePendingBindings();
            assertFalse(binding.hasPendingBindings());
            assertFalse(binding.toolbar.hasPendingBindings());

            LocalizedStrings strings = LocalizedStrings.getInstance(context);
            String[] expected = {strings.categoryAppearance, strings.categoryCallerIdSettings,
                    strings.categoryExtra, strings.categoryOther, strings.prefPersonalization,
                    strings.prefDelete, strings.categoryAbout, strings.prefPrivacy,
                    strings.prefLicenses, strings.prefCcpa, strings.prefReport};
            TextView[] labels = {binding.textviewCategoryAppearance,
                    binding.textviewCategoryCallerIdSettings, binding.textviewCategoryExtra,
                    binding.textviewCategoryOther, binding.textviewPrefPersonalization,
                    binding.textviewPrefDelete, binding.textviewCategoryAbout,
                    binding.textviewPrefPrivacy, binding.textviewPrefLicenses,
                    binding.textviewPrefCCPA, binding.textviewPrefReport};
            for (int i = 0; i < labels.length; i++) {
                assertSame(binding.scrollview.getChildAt(0), labels[i].getParent());
                assertEquals(expected[i], labels[i].getText().toString());
            }
        }
    }

    @Test
    public void bindRejectsAViewThatIsNotTheSettingsLayout() {
        RuntimeException untagged = assertThrows(RuntimeException.class,
                () -> CdoActivitySettingsBinding.bind(new FrameLayout(context)));
        assertEquals("view must have a tag", untagged.getMessage());

        View toolbar = inflater.inflate(R.layout.cdo_include_toolbar, null);
        IllegalArgumentException otherLayout = assertThrows(IllegalArgumentException.class,
                () -> CdoActivitySettingsBinding.bind(toolbar));
        assertEquals("The tag for cdo_activity_settings is invalid. Received: layout/cdo_include_toolbar_0",
                otherLayout.getMessage());
    }
}
