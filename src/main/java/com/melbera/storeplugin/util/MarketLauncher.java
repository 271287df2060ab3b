package com.melbera.storeplugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.melbera.storeplugin.model.PackageManager;

import java.util.List;

/**
 * A helper API helping to launch Play Store from
 * the Google Play link. It checks the availability
 * of the Play Store before launching it.
 */
public class MarketLauncher {

	/**
	 * Check the availability of the Play Store
	 */
	public static boolean isPlayStoreInstalled() {
		return PackageManager.isPackageInstalled("com.android.vending");
	}

	/**
	 * Opens the link as a web page with the first activity that can handle it
	 */
	public static boolean openInPlayStore(Context context, String link) {
		if(context == null || TextUtils.isEmpty(link)) {
			return false;
		}
		
		boolean rets = false;
		if(!(link.startsWith("http://play.google.com/store/apps/details?id=") || 
				link.startsWith("https://play.google.com/store/apps/details?id=")) && 
				(link.startsWith("market://details?id=") || (!link.startsWith("http://") && !link.startsWith("https://")))) {
			if(link.startsWith("market://details?id=")) {
				link = link.replace("market://details?id=", "");
			}
			
			link = "https://play.google.com/store/apps/details?id=" + link;
		}
		
		try {
			Uri uri = Uri.parse(link);
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
			
			List<ResolveInfo> rList = context.getPackageManager().queryIntentActivities(i, 0);
			
			// The first resolved activity is pinned explicitly so the system shows no chooser;
			// with no match the implicit intent is started as it is.
			if(rList != null && rList.size() > 0) {
				ActivityInfo info = rList.get(0) != null ? rList.get(0).activityInfo : null;
				String pck = info != null ? info.packageName : null;
				String act = info != null ? info.name : null;
				
				if(!TextUtils.isEmpty(pck) && !TextUtils.isEmpty(act)) {
					i.setClassName(pck, act);
				}
			}
			
			// A non-activity context needs NEW_TASK to start an activity; from an activity,
			// NO_HISTORY keeps the opened page off the back stack.
			if(context instanceof Activity) {
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			} else {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			
			context.startActivity(i);
			rets = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return rets;
	}
	
	public static boolean launchStore(Context context, String link,
                                      boolean shouldFallbackToWeb, boolean inPlayStoreApp) {
		if (context == null || TextUtils.isEmpty(link)) {
			return false;
		}
		
		boolean rets = false;
		// Prefix checks use a lowercased copy, while replacements act on the trimmed original.
		link = link.trim();
		String tmp = link.toLowerCase();
		
		if (isPlayStoreInstalled()) {
			try {
				if (!tmp.startsWith("market://details?id=")) {
					if(tmp.startsWith("http://play.google.com/store/apps/details?id=")) {
						link = link.replace("http://play.google.com/store/apps/details?id=", "");
					} else if(tmp.startsWith("https://play.google.com/store/apps/details?id=")) {
						link = link.replace("https://play.google.com/store/apps/details?id=", "");
					} else if(tmp.startsWith("http://") || tmp.startsWith("https://")) {
						if(inPlayStoreApp) {
							return openStoreLinkDirect(context, link);
						} else {
							return openInPlayStore(context, link);
						}
					}
					
					link = "market://details?id=" + link;
				}
				
				Intent s = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(link));
				// force GooglePlay to open:
				s.setPackage("com.android.vending");
				
				if(context instanceof Activity) {
					s.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					s.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				} else {
					s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					s.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				
				context.startActivity(s);
				rets = true;
			} catch (Exception ex) {
				if(inPlayStoreApp) {
					rets = openStoreLinkDirect(context, link);
				} else {
					rets = openInPlayStore(context, link);
				}
			}
		} else if (shouldFallbackToWeb) {
			if(inPlayStoreApp) {
				rets = openStoreLinkDirect(context, link);
			} else {
				rets = openInPlayStore(context, link);
			}
		}
		
		return rets;
	}
	
	/**
	 * Uses the default handler from resolveActivity instead of the first listed match, and defers
	 * to openInPlayStore when resolution lands on the system chooser.
	 */
	public static boolean openStoreLinkDirect(Context context, String link) {
		if(context == null || TextUtils.isEmpty(link)) {
			return false;
		}
		
		boolean rets = false;
		if(!(link.startsWith("http://play.google.com/store/apps/details?id=") || 
				link.startsWith("https://play.google.com/store/apps/details?id=")) && 
				(link.startsWith("market://details?id=") || (!link.startsWith("http://") && !link.startsWith("https://")))) {
			if(link.startsWith("market://details?id=")) {
				link = link.replace("market://details?id=", "");
			}
			
			link = "https://play.google.com/store/apps/details?id=" + link;
		}
		
		try {
			Uri uri = Uri.parse(link);
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
			
			ResolveInfo rInfo = context.getPackageManager().resolveActivity(i, 0);
			
			if(rInfo != null) {
				ActivityInfo info = rInfo.activityInfo;
				String pck = info != null ? info.packageName : null;
				String act = info != null ? info.name : null;
				
				if(!TextUtils.isEmpty(pck) && !TextUtils.isEmpty(act)) {
					if(pck.equals("android") || act.equals("com.android.internal.app.ResolverActivity")) {
						// No default handler is set, so open with the first matching activity instead
						return openInPlayStore(context, link);
					}
					
					i.setClassName(pck, act);
				}
			}
			
			if(context instanceof Activity) {
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			} else {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			
			context.startActivity(i);
			rets = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return rets;
	}
}
