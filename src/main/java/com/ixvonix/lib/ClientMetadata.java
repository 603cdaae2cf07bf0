/*
 * Gathers device, app, carrier and network details into one shared instance. The first getInstance
 * call builds it under a class lock. The constructor reads build info, form factor, screen size,
 * manifest keys, telephony data and the Android ID right away. It then posts the advertising-ID
 * lookup through BackgroundExecutor, but only when the Play Store package is installed.
 * getNetworkType instead queries ConnectivityManager on every call, so its answer follows the
 * current connection rather than the state at construction.
 */
package com.ixvonix.lib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;

public class ClientMetadata {
	public String appLabel;
	public String appId;
	
	/**
	 * Private so every instance comes from getInstance; only the application context is stored,
	 * while the passed context is used just for the lookups in this constructor.
	 */
	private ClientMetadata(@NonNull Context context) {
		appContext = context.getApplicationContext();

		connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
		
		manufacturer = android.os.Build.MANUFACTURER;
		model = android.os.Build.MODEL;
		product = android.os.Build.PRODUCT;
		osVersion = android.os.Build.VERSION.RELEASE;
		// factor stays null when UiModeManager is unavailable or the mode matches none of the
		// cases below, for example a watch, so formFactor can be null.
		FormFactor factor = null;
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if(uiModeManager != null) {
			int uiMode = uiModeManager.getCurrentModeType();
			if(uiMode == Configuration.UI_MODE_TYPE_APPLIANCE) {
				factor = FormFactor.SET_TOP_BOX;
			} else if(uiMode == Configuration.UI_MODE_TYPE_DESK) {
				factor = FormFactor.PERSONAL_COMPUTER;
			} else if(uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
				factor = FormFactor.CONNECTED_TV;
			} else if(uiMode == Configuration.UI_MODE_TYPE_VR_HEADSET || uiMode == Configuration.UI_MODE_TYPE_CAR) {
				factor = FormFactor.CONNECTED_DEVICE;
			} else if(uiMode == Configuration.UI_MODE_TYPE_NORMAL) {
				// The size bits of screenLayout rank small 1, normal 2, large 3 and xlarge 4. In
				// normal mode a large or xlarge screen counts as a tablet and anything smaller as
				// a phone; for example a value of 3 gives TABLET.
				int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				if(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					factor= FormFactor.TABLET;
				} else {
					factor = FormFactor.PHONE;
				}
			}
		}
		formFactor = factor;
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		density = displayMetrics.density;
		
		sdkVersion = "1.1.6";
		versionName = getVersionName(appContext);
		
		
		PackageManager packageManager = appContext.getPackageManager();
		packageName = context.getPackageName();
		ApplicationInfo appInfo = null;
		// A missing package leaves apiKey, apiSecret and appLabel null, and a manifest without
		// meta-data leaves apiKey and apiSecret null. The casts assume both values are strings.
		try {
			appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				apiKey = (String) appInfo.metaData.get("OX_KEY");
				apiSecret = (String) appInfo.metaData.get("OX_SECRET");
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		if(appInfo != null) {
			appLabel = (String) packageManager.getApplicationLabel(appInfo);
		}
		
		TelephonyManager telephonyManager;
		
		// Without a telephony service all operator fields stay null. operator starts as the
		// network operator code and is replaced by the SIM operator only on a CDMA phone with a
		// ready SIM, which is also the only case that sets simOperator.
		if((telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)) != null) {
			operator = telephonyManager.getNetworkOperator();
			networkOperator = telephonyManager.getNetworkOperator();
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
			{
				operator = telephonyManager.getSimOperator();
				simOperator = telephonyManager.getSimOperator();
			}
			networkCountry = telephonyManager.getNetworkCountryIso();
			simCountry = telephonyManager.getSimCountryIso();
			// Reading operator names can throw SecurityException, in which case both names are
			// cleared; simOperatorName is read only when the SIM is ready.
			try {
				networkOperatorName = telephonyManager.getNetworkOperatorName();
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					simOperatorName = telephonyManager.getSimOperatorName();
				}
			} catch (SecurityException e)
			{
				networkOperatorName = null;
				simOperatorName = null;
			}
		}
		
		androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
		
		// The package lookup throws when the Play Store is absent, and the constructor then
		// returns before posting the lookup, leaving advertisingInfo null for good.
		try{
			appContext.getPackageManager().getPackageInfo("com.android.vending", 0);
		} catch (Exception e){
			return;
		}
		// A failed lookup only prints the stack trace and leaves advertisingInfo null, so readers
		// must handle null even long after construction.
		BackgroundExecutor.post(new Runnable() {
			@Override
			public void run() {
				try {
					advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
				} catch(IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Written from the background lookup and read from other threads, hence volatile.
	 */
	@Nullable
	public volatile AdvertisingIdClient.Info advertisingInfo = null;
	
	/**
	 * Application context captured in the constructor; getNetworkType uses it for the permission
	 * check.
	 */
	@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
	private final Context appContext;
	/**
	 * Obtained once in the constructor and reused by every getNetworkType call.
	 */
	private final ConnectivityManager connectivityManager;
	
	public final String manufacturer;
	public final String model;
	private final String product;
	public final String osVersion;
	public final FormFactor formFactor;
	public final int screenWidth;
	public final int screenHeight;
	private final float density;
	private final String sdkVersion;
	public final String versionName;
	public final String packageName;
	public String apiKey,apiSecret;
	public String operator;
	private String networkOperator;
	private String simOperator;
	private String networkCountry;
	private String simCountry;
	public String networkOperatorName;
	private String simOperatorName;
	public String androidId;
	
	/**
	 * Result of getNetworkType; each constant carries a fixed code, from 0 for UNKNOWN to 6 for
	 * CELL_4G.
	 */
	public enum NetworkType {
		UNKNOWN(0), ETHERNET(1), WIFI(2), CELL_UNKNOWN(3), CELL_2G(4), CELL_3G(5), CELL_4G(6);
		public int code;
		
		NetworkType(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Device class chosen in the constructor from the UI mode; codes run from 2 to 7, and no
	 * constant has code 1.
	 */
	public enum FormFactor {
		PERSONAL_COMPUTER(2), CONNECTED_TV(3), PHONE(4), TABLET(5), CONNECTED_DEVICE(6), SET_TOP_BOX(7);
		public int code;
		
		FormFactor(int code) {
			this.code = code;
		}
	}
	
	@SuppressWarnings("StaticNonFinalField")
	private static volatile ClientMetadata instance;
	
	/**
	 * Returns the instance without creating it, so the result is null until getInstance has run
	 * once.
	 */
	@Nullable
	public static ClientMetadata peekInstance() {
		synchronized (ClientMetadata.class) {
			return instance;
		}
	}
	
	/**
	 * Double-checked locking: the unlocked test skips the lock once the instance exists, and the
	 * locked second test stops two threads that both saw null from building twice. instance is
	 * volatile, so readers see a fully built object. Only the first call's context is used; later
	 * contexts are ignored.
	 */
	@NonNull
	public static ClientMetadata getInstance(@NonNull final Context context) {
		if (instance == null) {
			synchronized (ClientMetadata.class) {
				if (instance == null) {
					instance = new ClientMetadata(context);
				}
			}
		}
		return instance;
	}
	
	@NonNull
	public static String getLanguage(@NonNull final Context context) {
		String ret = Locale.getDefault().getLanguage().trim();
		Locale locale = context.getResources().getConfiguration().locale;
		if(locale != null && !locale.getLanguage().trim().isEmpty()) {
			ret = locale.getLanguage().trim();
		}
		return ret;
	}
	
	
	/**
	 * Any failure to read the package info is logged at debug level and yields null, not just a
	 * missing package, so versionName can be null.
	 */
	private static String getVersionName(Context context) {
		String versionName = null;
		try {
			String packageName = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			Log.d("clientMetadata", "Failed to retrieve PackageInfo#versionName.");
		}
		
		return versionName;
	}
	
	@NonNull
	public final NetworkType getNetworkType() {
		if (!PermissionChecker.hasPermission(this.appContext, "android.permission.ACCESS_NETWORK_STATE")) {
			return NetworkType.UNKNOWN;
		}
		
		NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
		
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					return NetworkType.ETHERNET;
				}
			} else {
				// From Lollipop on, every known network is scanned, not only the active one, so
				// any network with an ethernet transport makes the result ETHERNET.
				Network[] networks = this.connectivityManager.getAllNetworks();
				for(Network network:networks) {
					NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
					if(networkCapabilities == null)
						continue;
					
					if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
						return NetworkType.ETHERNET;
					}
				}
			}
			
			
			// Wi-Fi is read from the per-type NetworkInfo, so a connected Wi-Fi network wins over
			// mobile whenever both report connected.
			NetworkInfo net = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (net != null && net.isConnected()) {
				return NetworkType.WIFI;
			} else {
				net = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (net != null && net.isConnected()) {
					// Mobile subtypes map by generation: for example EDGE gives CELL_2G, HSDPA
					// gives CELL_3G, and LTE or HSPAP gives CELL_4G; any subtype not listed gives
					// CELL_UNKNOWN.
					switch (net.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return NetworkType.CELL_2G;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						return NetworkType.CELL_3G;
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return NetworkType.CELL_4G;
					default:
						return NetworkType.CELL_UNKNOWN;
					}
				}
				// Connected through some type other than ethernet, Wi-Fi or mobile gives UNKNOWN.
				return NetworkType.UNKNOWN;
			}
		}
		return NetworkType.UNKNOWN;
	}
}
