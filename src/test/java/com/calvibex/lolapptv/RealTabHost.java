package com.calvibex.lolapptv;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow fakes the tabs and has no current tab view; these shadows,
 * named in robolectric.properties, leave the platform's TabHost and TabSpec to do their work.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * With no shadow methods here, every TabSpec call runs the platform code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
