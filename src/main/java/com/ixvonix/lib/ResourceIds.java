package com.ixvonix.lib;

import com.norrilin.effect.name.avatar.R;

/**
 * The ad library's resources, handed on from the app's R.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class layout {
        public static final int mad_splash_ad_admob_app_install_ad_view = R.layout.mad_splash_ad_admob_app_install_ad_view;
        public static final int mad_splash_ad_admob_app_content_ad_view = R.layout.mad_splash_ad_admob_app_content_ad_view;
    }

    public static final class id {
        public static final int nativeAdTitle = R.id.nativeAdTitle;
        public static final int nativeAdIcon = R.id.nativeAdIcon;
        public static final int nativeAdCallToAction = R.id.nativeAdCallToAction;
        public static final int nativeAdBody = R.id.nativeAdBody;
        public static final int nativeAdMedia = R.id.nativeAdMedia;
        public static final int native_ad_container = R.id.native_ad_container;
        public static final int ad_choices_container = R.id.ad_choices_container;
        public static final int mad_ad_root = R.id.mad_ad_root;
        public static final int mad_native_ad_title = R.id.mad_native_ad_title;
        public static final int mad_native_ad_subtitle = R.id.mad_native_ad_subtitle;
        public static final int mad_native_ad_call_to_action = R.id.mad_native_ad_call_to_action;
        public static final int mad_native_ad_icon = R.id.mad_native_ad_icon;
        public static final int mad_native_ad_media = R.id.mad_native_ad_media;
    }
}
