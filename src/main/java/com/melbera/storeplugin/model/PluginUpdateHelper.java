/*
 * Decides whether the user must install or update a separate host app and, if so, shows a dialog
 * that opens its store page. The constructor builds PluginInfo, which reads a preloaded JSON
 * config chosen by store name and falls back to bundled resources. In both cases install or update
 * wording is picked by comparing the host's version resource with this plugin's version code.
 * shouldShowDialog tests for a missing or outdated host. showDialog creates UpdateDialog once and
 * fills its text and banner from that same PluginInfo on every show. So the wording reflects the
 * host's state when the helper was built.
 */
package com.melbera.storeplugin.model;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.Application;
import com.melbera.storeplugin.preload.PreloadManager;
import com.melbera.storeplugin.util.MarketLauncher;
import com.melbera.storeplugin.util.ScreenUtils;
import com.melbera.storeplugin.util.StoreConfigLoader;
import com.melbera.storeplugin.view.ScaleManager;
import com.melbera.storeplugin.view.StackedDialog;
import com.melbera.storeplugin.view.TextureVideoView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class PluginUpdateHelper {
    private Context context;
    private UpdateDialog dialog;
    private Activity activity;
    private PluginInfo info;

    public PluginUpdateHelper(Activity activity) {
        this.context = Application.getInstance();
        this.activity = activity;
        // context must be assigned before this line, because PluginInfo's fallback path reads
        // string resources through it.
        this.info = new PluginInfo();
    }

    /**
     * Reads an integer resource by name from the host's own package and compares it with this
     * plugin's version code. For example, host 3 and plugin 5 gives true, and host 5 gives false.
     * A host that is not installed gives false, so a missing host never counts as outdated.
     */
    private boolean isVersionOutdated(String packageName) {
        Context hostContext = PackageManager.getPackageContext(packageName);
        if (hostContext != null) {
            int versionCodeResId = 0;
            if (TextUtils.equals(StoreConfigLoader.getStoreName(), "sticker")) {
                versionCodeResId = hostContext.getResources().getIdentifier("plugin_version_sticker", "integer", packageName);
            } else if (TextUtils.equals(StoreConfigLoader.getStoreName(), "filter")) {
                versionCodeResId = hostContext.getResources().getIdentifier("plugin_version_filter", "integer", packageName);
            }
            // -1 is kept when the lookup fails, for example when getIdentifier returned 0 because
            // the resource is absent or the store name matched neither branch. A host without the
            // resource is then treated as outdated against any plugin version code of 0 or more.
            int hostVersionCode = -1;
            try {
                hostVersionCode = hostContext.getResources().getInteger(versionCodeResId);
            } catch (Exception e) {
            }
            int pluginVersionCode = StoreConfigLoader.getVersionCode();
            if (hostVersionCode < pluginVersionCode) return true;
        }
        return false;
    }

    public boolean isHostMissing() {
        return !PackageManager.isPackageInstalled(info.hostPackage);
    }

    private boolean isHostOutdated() {
        return isVersionOutdated(info.hostPackage);
    }

    public boolean shouldShowDialog() {
        // A missing host gives true here on its own, since isHostOutdated alone would return false
        // for it.
        return isHostMissing() || isHostOutdated();
    }

    public String getHostPackage() {
        return info.hostPackage;
    }

    /**
     * Opens the host's store page, as the dialog's confirm button does.
     */
    public void openHostDownload() {
        // Uses the same URL as the dialog's confirm button but leaves any shown dialog open.
        MarketLauncher.launchStore(Application.getInstance(), UpdateDialog.buildStoreUrl(info.hostPackage), true, true);
    }

    public void showDialog() {
        // The dialog is built once per helper and reused, so repeated calls only show it again.
        if (dialog == null) {
            dialog = new UpdateDialog(activity, info);
        }
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
        // Drops the activity so the helper no longer holds it after the dialog is gone.
        activity = null;
    }

    /**
     * A non-static inner class, so it can use the outer context and isVersionOutdated while the
     * outer constructor is still running.
     */
    class PluginInfo {
        String hostPackage;
        String title;
        int bannerRes;
        String bannerPath;
        String bannerName;
        String description;
        String confirmText;

        public PluginInfo() {
            if (!loadRemoteConfig()) {
                loadDefaults();
            }
        }

        /**
         * The config key depends on the store name; any other store name leaves config null and
         * returns false. The config counts as valid only when it has a host package, a
         * description, confirm text, a banner name and a resolved banner path. The title is
         * optional. optString gives an empty string for absent keys, so a missing key fails
         * validation rather than throwing.
         */
        private boolean loadRemoteConfig() {
            boolean valid = false;
            String config = null;
            if (TextUtils.equals(StoreConfigLoader.getStoreName(), "sticker")) {
                config = PreloadManager.getInstance().getConfig("101");
            } else if (TextUtils.equals(StoreConfigLoader.getStoreName(), "filter")) {
                config = PreloadManager.getInstance().getConfig("102");
            }
            if (!TextUtils.isEmpty(config)) {
                try {
                    JSONObject cfgJson = new JSONObject(config);
                    hostPackage = cfgJson.optString("host_package");
                    // Stops early when there is no host package, because every other field depends
                    // on that package's version.
                    if (TextUtils.isEmpty(hostPackage)) return false;
                    boolean isVersionOutdated = isVersionOutdated(hostPackage);
                    title = cfgJson.optString(isVersionOutdated ? "title_for_update" : "title_for_install");
                    description = cfgJson.optString(isVersionOutdated ? "desc_for_update" : "desc_for_install");
                    confirmText = cfgJson.optString(isVersionOutdated ? "confirm_for_update" : "confirm_for_install");
                    bannerName = cfgJson.optString(isVersionOutdated ? "banner_for_update" : "banner_for_install");
                    // The banner must already be downloaded; an empty local path makes the whole
                    // remote config invalid.
                    bannerPath = PreloadManager.getInstance().getLocalPath(bannerName);
                } catch (JSONException e) {
                    return false;
                }
                valid = !TextUtils.isEmpty(hostPackage)
                        && !TextUtils.isEmpty(description)
                        && !TextUtils.isEmpty(confirmText)
                        && !TextUtils.isEmpty(bannerName)
                        && !TextUtils.isEmpty(bannerPath);
            }
            return valid;
        }

        /**
         * Bundled fallback. bannerRes is set only here and is the banner shown when bannerName is
         * empty; a banner named by an incomplete remote config is dropped, as its file may be
         * missing.
         */
        public void loadDefaults() {
            bannerName = null;
            hostPackage = context.getResources().getString(R.string.name_pkg_host);
            title = context.getResources().getString(R.string.dialog_title_hint);
            bannerRes = R.drawable.img_plugin_banner_default;
            // When the host is not outdated and the store name is neither sticker nor filter,
            // description keeps whatever value it already had.
            boolean outdated = isVersionOutdated(hostPackage);
            if (outdated) {
                description = context.getResources().getString(R.string.dialog_upgrade_hint);
            } else {
                if (TextUtils.equals(StoreConfigLoader.getStoreName(), "sticker")) {
                    description = context.getResources().getString(R.string.dialog_append_hint_sticker);
                } else if (TextUtils.equals(StoreConfigLoader.getStoreName(), "filter")) {
                    description = context.getResources().getString(R.string.dialog_append_hint_filter);
                }
            }
            confirmText = context.getResources().getString(outdated ? R.string.dialog_upgrade_button : R.string.dialog_download_button);
        }
    }

    public static class UpdateDialog extends StackedDialog {
        private TextView confirmButton;
        private GifImageView gifBanner;
        private TextureVideoView videoBanner;
        private TextView descView;
        private PluginInfo info;

        public UpdateDialog(Activity activity, PluginInfo info) {
            super(activity);
            this.info = info;
        }

        /**
         * Builds a Play Store details link whose referrer is percent-encoded (%3D for '=', %26 for
         * '&'), so it stays a single query parameter. Its utm_source is the app label with spaces
         * removed; for example, "Cool Stickers" becomes utm_source%3DCoolStickers.
         */
        public static String buildStoreUrl(String pkg) {
            return ("https://play.google.com/store/apps/details?id=" + pkg + "&referrer=utm_source%3DREPLACE%26utm_medium%3Dicon%26utm_campaign%3DDialog")
                    .replace("REPLACE", Application.getAppLabel().replaceAll(" ", ""));
        }

        @Override
        public void init(Context context) {
            super.init(context);
            this.setContentView(R.layout.dialog_plugin_update);
            // Sizing is skipped without a window; the banner keeps its layout height then.
            if (this.getWindow() != null) {
                WindowManager.LayoutParams lp = this.getWindow().getAttributes();
                // The dialog is 90% of the screen width, and the banner height is that width times
                // 0.5857. On a 1080-pixel screen this gives 972 pixels wide and 569 pixels tall.
                lp.width = (int) (ScreenUtils.getScreenWidth(Application.getInstance()) * 0.9);
                this.getWindow().setAttributes(lp);
                View bannerContainer = this.findViewById(R.id.layout_banner);
                ViewGroup.LayoutParams lp2 = bannerContainer.getLayoutParams();
                lp2.height = (int) (lp.width * 0.5857);
                bannerContainer.setLayoutParams(lp2);
            }
            this.contentView = this.findViewById(R.id.layout_dialog_content);
            this.confirmButton = this.findViewById(R.id.tv_confirm);
            this.titleView = this.findViewById(R.id.tv_title);
            this.descView = this.findViewById(R.id.tv_desc);
            this.gifBanner = this.findViewById(R.id.iv_banner_gif);
            this.videoBanner = this.findViewById(R.id.video_banner);
            // Tapping outside does not close the dialog; only the close button or the confirm
            // button does.
            this.setCanceledOnTouchOutside(false);

            findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = buildStoreUrl(info.hostPackage);
                    MarketLauncher.launchStore(Application.getInstance(), url, true, true);
                    dismiss();
                }
            });
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Every dismissal path, including both buttons, comes through here, so the looping
            // banner video is always stopped.
            videoBanner.stop();
        }

        @Override
        public void show() {
            // The title is made visible only when present; otherwise it keeps the visibility set
            // in the layout. For the banner, a name ending in .mp4 plays as a looping,
            // centre-cropped video from the local file. Any other name loads that file into the
            // GIF view. No name at all shows the bundled default drawable.
            super.show();
            confirmButton.setText(info.confirmText);
            if (!TextUtils.isEmpty(info.title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(info.title);
            }
            descView.setText(info.description);
            if (!TextUtils.isEmpty(info.bannerName) && info.bannerName.endsWith(".mp4")) {
                gifBanner.setVisibility(View.GONE);
                videoBanner.setVisibility(View.VISIBLE);
                videoBanner.setVideoFilePath(info.bannerPath);
                videoBanner.setScaleType(ScaleManager.ScaleType.CENTER_CROP);
                videoBanner.setPlayLooping(true);
                videoBanner.play();
            } else if (!TextUtils.isEmpty(info.bannerName)) {
                gifBanner.setImageURI(Uri.fromFile(new File(info.bannerPath)));
            } else {
                gifBanner.setImageResource(info.bannerRes);
            }
        }
    }
}
