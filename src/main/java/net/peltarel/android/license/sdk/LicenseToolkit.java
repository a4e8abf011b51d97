/*
 * Gates the host app on a separate store client and on signed licenses that the client publishes
 * through content providers. acquireClientAndLicense runs the checks from an Activity and answers
 * with dialogs. The Service and widget entry points run the same checks through
 * getStatusForCheckLicense and turn the resulting status code into a notification or an Intent.
 * Both flows ask MiscUtilities for the client's install state, compare a latest version against
 * the installed versionCode, and read and verify licenses with getValidLicense. For monthly
 * pricing they also require login and a passing pay status, fetched only when the stored check
 * time is over 24 hours old. Cross-call state sits in the SharedPreferences file named by
 * SHARED_PREFERENCE_NAME.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public final class LicenseToolkit {
	/**
	 * Status codes returned by getStatusForCheckLicense and the public Service and widget entry
	 * points; getMatchIntent maps each one to an Intent, and ALL_PASS maps to none.
	 */
	public static final int   VERSION_UPDATE              =   5;
	public static final int   CLIENT_NOT_INSTALL          =   1;	
	public static final int   LICENSE_INVALID             =   2;
	public static final int   CLIENT_MUST_UPDATE          =   3;
	public static final int   LOGIN_CLIENT                =   4;	
	public static final int   ALL_PASS                    =   0;
	public static final int   NETWORK_FAIL                =   6;
	/**
	 * In block mode, declining or cancelling a dialog closes the app through
	 * MiscUtilities.closeApplication; in unblock mode the calling Activity stays open.
	 */
	public static final boolean BLOCK_MODE                =   true;
	public static final boolean UNBLOCK_MODE              =   false;
	
	private static final String URL_DOWLOAD_CLIENT        =   "https://store.example/appserver/storeclient.apk";
	/**
	 * Compared with the String from PaymentInfo.getPricetype(); the license-side monthly test
	 * instead compares License.getPriceType() with the int 2.
	 */
	private static final String PAYMENT_MONTHLY           =   "2";
	/**
	 * Keys inside the SHARED_PREFERENCE_NAME file: the license check time is set when a pay status
	 * passes and reset to 0 when it goes stale, the version check time is set by
	 * isVersionCheckRequired, and the latest version is cached by saveVersionCode.
	 */
	private static final String LAST_CHECK_LICENSE_NAME   = "lastLicenseCheckTime";
	private static final String LAST_CHECK_VERSION_NAME   = "lastVersionCheckTime";
	private static final String LASTEST_VERSION_NAME      = "latest_version"; 
    /**
     * Values that updateRetrieveStatus stores under the package-name key; acquireClientAndLicense
     * reads them back to choose between launching the license manager directly and showing the
     * confirm dialog.
     */
    private static final int FIRST_TIME_RETRIEVE_CODE     = 0;
    private static final int NOT_FIRST_TIME_RETRIEVE_CODE = 1;
    static final String SHARED_PREFERENCE_NAME    = "aquire_license";
	/**
	 * Action of the license manager screen; getLicenseManagerIntent and getMatchIntent both build
	 * Intents for it.
	 */
	private static final String ACTION_LICENSE_MANAGER     =  "net.smart.appstore.client.LICENSE";
	static final String EXTRA_SDK_VERSION          = "sdk_version";
    private static final Uri LICENSE_CONTENT_URI = Uri
            .parse("content://net.peltarel.android.license.provider/license");
	private static final Uri BEHAVIOR_CONTENT_URI = Uri
	.parse("content://net.peltarel.android.appstore.client.provider.Behavior/behaviors");
    private static final Uri DEVICE_INFO_CONTENT_URI = Uri.
    parse("content://net.peltarel.android.appstore.client.provider.DeviceInfo/device_infos");
    
    /**
     * Collects the licenses that apply to this app on this device. It reads data and signature
     * blobs for the package, keeps rows whose signature verifies and which parse to a non-null
     * License, then keeps those that License.isValid accepts for the package name, device user id,
     * IMEI, ICCID and installed versionCode. The result is never empty: each failure path throws
     * InvalidLicenseException instead.
     */
    private static List<License> getValidLicense(Context context) throws StoreClientNotFoundException, InvalidLicenseException {
    	String pkgname = context.getPackageName();    	
    	Cursor cur = context.getContentResolver()
				.query(LICENSE_CONTENT_URI,
						new String[] { 
    							   "data",
    							   "sign" },
						   	"packagename=?",
						   		new String[] { pkgname, "2.3.0" },
						   			null);

		// A null cursor means the provider could not be reached, which is reported as the client
		// not being installed.
		if (cur == null) {
			throw new InvalidLicenseException("未安裝 FET App Client, 無法完成授權.");
		}
		List<License> all = new ArrayList<License>();
		// An exception while reading rows ends the loop but keeps licenses already collected; the
		// finally block closes the cursor on every path.
		try {
			while (cur.moveToNext()) {
				byte[] data = cur.getBlob(0);
				byte[] sign = cur.getBlob(1);		
				
				// The signature is checked first so that parseLicense only ever sees data that
				// verified.
				if (LicenseTool.verifyLicenseSignature(sign, data)) {					
				  	License license = LicenseTool.parseLicense(data);
					if (license != null) {					
						all.add(license);
				}
				}
			}
		} catch (Exception ex) {

		} finally {
			cur.close();
		}
		
		if (all.size() == 0) {		
			throw new InvalidLicenseException("目前本應用程式沒有可用的授權檔");
		}
		
		// Device identity is needed for the per-license match below.
		DeviceInfo dvcInfo = getDeviceInfo(context);
		int version;
		try {
		    // The installed versionCode is part of the match, so a missing package info aborts the
		    // whole lookup.
		    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {		
			throw new InvalidLicenseException("NameNotFoundException");
		}

		// A verified license is kept only if isValid accepts all five values; when every one is
		// rejected the caller gets the same exception type as when none was found.
		List<License> ret = new ArrayList<License>();
		for (int i=0; i< all.size(); i++) {
			License license = all.get(i);
			if (license.isValid(context.getPackageName(), dvcInfo.getUserId(), 
					dvcInfo.getImei(), dvcInfo.getIccid(), version)) {
				ret.add(license);
			}
		}

		if (ret.size() == 0) {
			throw new InvalidLicenseException("目前本應用程式授權檔無效");
		}
				
		return ret;
    }

    
    /**
     * 提示使用者下載或更新商店用戶端.
     * 
     * @param activity Application activities. 
     * @param blockMode 直接finish app的Activity.<br><br> {@link #BLOCK_MODE}, {@link #UNBLOCK_MODE}
     * @param clientStatus 取得分別不同提示文字
     */
    private static void acquireClient(final Activity activity, final boolean blockMode, int clientStatus) {
    
        // Any clientStatus other than CLIENT_NOT_INSTALL selects the update-required text;
        // acquireClientAndLicense passes the raw client status, so a value of 2 lands in the
        // update branch.
        ResourceBundle resource = ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
        
        String title = resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE");
        
        String msg;
        // Example: status 1 with blockMode true picks the not-found block-mode message; status 2
        // with blockMode false picks the update-required unblock-mode message.
        if(clientStatus == CLIENT_NOT_INSTALL) {
        	if (blockMode) {
        		msg = resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_BLOCKMODE");
        	} else {
        		msg = resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_UNBLOCKMODE");
        	} 
    	}else {
    		 if (blockMode) {
             	msg = resource.getString("FET_ERR_STORE_CLIENT_UPDATE_REQUIRED_BLOCKMODE");
             } else {
             	msg = resource.getString("FET_ERR_STORE_CLIENT_UPDATE_REQUIRED_UNBLOCKMODE");
             }
    		
    	}
    	
       
        final String MessageText = msg;
        
        String PositiveButtonText = resource.getString("FET_BT_CONTINUE");
        
        String s;
        // Block mode labels the negative button as exit because pressing it closes the app;
        // unblock mode labels it cancel because it only dismisses.
        if (blockMode) {
        	s = resource.getString("FET_BT_EXIT");
        } else {
        	s = resource.getString("FET_BT_CANCEL");
        }
        final String NegativeButtonText = s;
        
        // Continue opens the client download link and then closes the app in either mode; the
        // negative button and a back-press cancel close the app only in block mode.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(MessageText)
        .setPositiveButton(PositiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // The browser is started in its own task, apart from the app that closes right
                // after.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
                MiscUtilities.closeApplication(activity);
            }
        }).setNegativeButton(NegativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (blockMode) {
                	MiscUtilities.closeApplication(activity);
                }
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
                if (blockMode) {
                	MiscUtilities.closeApplication(activity);
                }				
			}
        }).show();
    }
	/**
	 * 提示使用者下載商店用戶端.
	 * @param activity Application activities.
	 * @param blockMode 直接finish app的Activity.
	 */
    private static void acquireClient(final Activity activity, final boolean blockMode) {
        // Same dialog as the three-argument version but always with the not-installed text; used
        // when getValidLicense throws StoreClientNotFoundException.
        ResourceBundle resource = ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
        
        String title = resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_TITLE");
 
        String MessageText;
        if (blockMode) {
        	MessageText = resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_BLOCKMODE");
        } else {
        	MessageText = resource.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_UNBLOCKMODE");
        }
   
        
        String PositiveButtonText = resource.getString("FET_BT_CONTINUE");
        
        String s;
        if (blockMode) {
        	s = resource.getString("FET_BT_EXIT");
        } else {
        	s = resource.getString("FET_BT_CANCEL");
        }
        final String NegativeButtonText = s;
        
        new AlertDialog.Builder(activity).setTitle(title).setMessage(MessageText)
        .setPositiveButton(PositiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
                MiscUtilities.closeApplication(activity);
            }
        }).setNegativeButton(NegativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (blockMode) {
                	MiscUtilities.closeApplication(activity);
                }
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
     		   if (blockMode) {
            		MiscUtilities.closeApplication(activity);
            	}	
			}
        })        
        .show();
    }

    /**
     * Builds the license manager Intent: package name, activity title, versionCode as a String,
     * and SDK version. If the package lookup fails, the version stays 0 and the call goes on.
     */
    private static Intent getLicenseManagerIntent(Activity activity,
    	String widgetCallback, PaymentInfo paymentInfo) {
        int version = 0;

        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (final Throwable t) {

        }

        Intent intent = new Intent();
        intent.setAction(ACTION_LICENSE_MANAGER);
        intent.putExtra("package", activity.getPackageName());
        intent.putExtra("title", activity.getTitle());
        // String concatenation turns versionCode 12 into "12".
        intent.putExtra("version", version + "");
        intent.putExtra(EXTRA_SDK_VERSION, "2.3.0");
        
        // vlogId is added only when payment info exists and carries one; the widget callback only
        // when non-null.
        if(paymentInfo != null && paymentInfo.getVlogId() != null) {
            intent.putExtra("vlogId", paymentInfo.getVlogId());
        }        
        
        if (widgetCallback != null) {
            intent.putExtra("WidgetActionCallback", widgetCallback);
        }  

        return intent;
    }
    

    /**
     * Opens the license manager with no dialog. Any Throwable, such as ActivityNotFoundException
     * when no client handles the action, is logged and swallowed, so callers still return false.
     */
    private static void acquireLicense(Activity activity, String widgetCallback, PaymentInfo paymentInfo) {

    	try {
    		Intent intent = getLicenseManagerIntent(activity, widgetCallback, paymentInfo);
    		activity.startActivity(intent);
    	} catch (final Throwable t) {
    		Logger.loge("acquireLicense", t);
    	}

    }

    /**
     * Dialog variant of the license request. In block mode, continue stores
     * NOT_FIRST_TIME_RETRIEVE_CODE in a separate "getLicenseAgain" preferences file before
     * launching, while exit and cancel store 0 there and close the app. In unblock mode, continue
     * only launches and cancel only dismisses.
     */
    private static void acquireLicense(Activity activity, boolean blockMode, String widgetCallback, PaymentInfo paymentInfo) {     
    	
        ResourceBundle resource = ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
    	
    	if(blockMode) {
         	
    		new AlertDialog.Builder(activity)
    		.setTitle(resource.getString("FET_AQUIRE_AUTHORIZATION_TITLE"))
    		.setMessage(resource.getString("FET_AQUIRE_AUTHORIZATION_CONTENT"))
    		.setPositiveButton(resource.getString("FET_BT_CONTINUE"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
        			try {                			
        				SharedPreferences sharedPreferences = activity.getSharedPreferences("getLicenseAgain", Context.MODE_PRIVATE); 
        				SharedPreferences.Editor editor = sharedPreferences .edit();
        				// The write uses commit, so it has finished before the manager Activity is
        				// started.
        				editor.putInt("getLicenseAgain", NOT_FIRST_TIME_RETRIEVE_CODE);
        				editor.commit();
        				Intent intent = getLicenseManagerIntent(activity, widgetCallback, paymentInfo);
        				activity.startActivity(intent);
        			} catch (final Throwable t) {
        				Logger.loge("acquireLicense", t);
        			}
            	}
        	})
        	.setNegativeButton(resource.getString("FET_BT_EXIT"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("getLicenseAgain", Context.MODE_PRIVATE); 

	                SharedPreferences.Editor editor = sharedPreferences .edit();
	                // 0 is the same value as FIRST_TIME_RETRIEVE_CODE.
	                editor.putInt("getLicenseAgain", 0);
	                editor.commit();                            
                    
                    MiscUtilities.closeApplication(activity);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
    			public void onCancel(DialogInterface dialog) {
            	    SharedPreferences sharedPreferences = activity.getSharedPreferences("getLicenseAgain", Context.MODE_PRIVATE); 

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("getLicenseAgain", 0);
                    editor.commit();
            		MiscUtilities.closeApplication(activity);
    			}
            })    
            .show();  
    	} else {
    		new AlertDialog.Builder(activity)
    	    .setMessage(resource.getString("FET_AQUIRE_AUTHORIZATION_CONTENT"))
            .setTitle(resource.getString("FET_AQUIRE_AUTHORIZATION_TITLE"))
            .setPositiveButton(resource.getString("FET_BT_CONTINUE"), new DialogInterface.OnClickListener() {
                
            	public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = getLicenseManagerIntent(activity, widgetCallback, paymentInfo);
                        activity.startActivity(intent);
                    } catch (final ActivityNotFoundException e) {
                        Logger.loge("acquireLicense", e);
                    }

                }
            })
            .setNegativeButton(resource.getString("FET_BT_CANCEL"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
    	}
    }

    /**
     * Same as the three-argument form with no widget callback.
     */
    public static boolean acquireClientAndLicense(Activity activity, boolean blockMode) {
    	return acquireClientAndLicense(activity, blockMode, null);
    }
    
    /**
     * 檢查商店用戶端與授權, 必要時引導使用者安裝用戶端或取得授權.<br>
     * 成功回傳true, 異常為false.<br>
     * 
     * @param activity Application activities.
     * @param blockMode 直接finish app的Activity.<br><br> {@link #BLOCK_MODE}, {@link #UNBLOCK_MODE}
     * @param widgetCallback 取得授權後的回呼, 可為null
     * 
     * @return 授權通過時為true, 否則為false.
     */    
    public static boolean acquireClientAndLicense(Activity activity, boolean blockMode, String widgetCallback) {
    	
    	// A cancelled SDK flow resets the retrieve flag and finishes the Activity before any
    	// client or license check runs.
    	if (MiscUtilities.isSdkCancel(activity)) {
    		updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
			activity.finish();
			return false;
		}
    	
    	// Only statuses 1 and 2 stop here; both reset the retrieve flag and show the client
    	// dialog, and any other value falls through to the version and license checks.
    	int storeClientStatus = MiscUtilities.getStoreClientStatus(activity);
    	
    	switch(storeClientStatus) {
    	case CLIENT_NOT_INSTALL :
    		updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
    		acquireClient(activity, blockMode, storeClientStatus);
    		return false;
    		
    	case 2 : // 用戶端需更新
    		updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
    		acquireClient(activity, blockMode, storeClientStatus);
    		return false;
		default : break;
    	}

    	PaymentInfo paymentInfo = null;
        try {
            // A NameNotFoundException ends the check with false and no dialog; a null PaymentInfo
            // is allowed and skips the version comparison.
            paymentInfo = PaymentInfo.createInstance(activity);
        } catch (PackageManager.NameNotFoundException e1) {
            return false;
        }   	
    	
    	if (paymentInfo != null) {
            final int version = paymentInfo.getVersion();
            // Example: payment info reports version 15 while the installed versionCode is 12; 15 >
            // 12, so the license manager opens directly and the check fails.
            if (isUpdateRequired(activity, version)) {
                acquireLicense(activity, widgetCallback, paymentInfo);
                return false;
            } 
    	}

        final List<License> licenses;
        try {
            licenses = LicenseToolkit.getValidLicense(activity);
        } catch (final StoreClientNotFoundException ex) {
            /** 尚未安裝 Client App */
            updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
            acquireClient(activity, blockMode);
            return false;
        } catch (InvalidLicenseException licenseException) {
            /***************************************************
             * 檢查是否第一次進入mainMenu將getLicense開啟, mainMenu不做close
             * 若是不是第一次進入getLicense,則mainMenu也跟著close掉
             **************************************************/
            SharedPreferences sharedPreferences = activity
                    .getSharedPreferences("aquire_license", Context.MODE_PRIVATE);
            // A missing entry reads as 0, the first-time value. A first failure stores 1 and
            // launches the manager directly; the next failure sees 1, resets it to 0 and shows the
            // confirm dialog, so repeated failures alternate between the two.
            int isAgain = sharedPreferences.getInt(activity.getPackageName(), 0);

            if (isAgain == NOT_FIRST_TIME_RETRIEVE_CODE) {
                /** 已開啟第二次進入getLicense再重新執行appstoreclient */
            	updateRetrieveStatus(activity, FIRST_TIME_RETRIEVE_CODE);
            	acquireLicense(activity, blockMode, widgetCallback, paymentInfo);
                return false;
            } else {
            	updateRetrieveStatus(activity, NOT_FIRST_TIME_RETRIEVE_CODE);
                acquireLicense(activity, widgetCallback, paymentInfo);
                return false;
                
            }
        	
        }
        
        // Decides whether the app passes outright. Without payment info it passes unless any
        // license has price type 2; with payment info it passes unless the price type string is
        // "2". Only monthly pricing reaches the login and pay status checks below.
        boolean canInsertBehavior = false;
        if (paymentInfo == null) {
            // 取得本機的授權檔, 非月租授權即通過
            boolean monthly = false;
            for (int i=0; i<licenses.size(); i++) {
                final License license = licenses.get(i);
                if (license.getPriceType() == 2) {
                    monthly = true;
                    break;
                }
            }
            if (!monthly) {
                canInsertBehavior = true;
            }
        } else {
            if (!PAYMENT_MONTHLY.equals(paymentInfo.getPricetype())) {
                canInsertBehavior = true;
            }
        }
        if (!canInsertBehavior) {
            // Monthly licenses require a logged-in client; without login the license manager opens
            // and the check fails.
            final boolean isLogin = MiscUtilities.isLogin(activity);
            if (isLogin) {
                // Within 24 hours of the last stored pay status check, a monthly license passes
                // with no new server data.
                if (!isLicenseCheckRequired(activity)) {
                    canInsertBehavior = true;
                } else {
                    // Once the window has expired, payment info is needed; if none was obtained, a
                    // connection failure dialog is shown and its button finishes the Activity.
                    if (paymentInfo == null) {
                        final ResourceBundle rs = ResourceFactory.getResourceBundle();
                        final String message = rs.getString("CONNECT_TO_SERVER_FAIL");
                        final String btn = rs.getString("FET_BT_CLOSE");
                        
                        new AlertDialog.Builder(activity).setMessage(message)
                                .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                }).show();
                        return false;
                    }
                    
                    
                    // The termination notice is posted before the pay status is judged, so it can
                    // appear even when the check then fails.
                    if(isAppTerminationNotification(activity, paymentInfo)){
                        sendAppTerminationNotification(activity, paymentInfo);
                    } 
                    
                    // A pay status of 2 or 5 stores the current time as the last check, so calls
                    // within the next 24 hours pass through isLicenseCheckRequired without
                    // fetching a status again.
                    if (paymentInfo.getPaystatus() == 2 
                    	|| paymentInfo.getPaystatus() == 5 ) {
                        // old license active
                        final SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        // update the last check time.
                        editor.putLong(LAST_CHECK_LICENSE_NAME, System.currentTimeMillis());
                        editor.commit();

                        canInsertBehavior = true;
                    } else {
                    	acquireLicense(activity, widgetCallback, paymentInfo);                                 	
                        return false;
                    }
                }
            } else {
            	acquireLicense(activity, widgetCallback, paymentInfo);
                return false;
            }
        }

        // Only a passing check records a behavior row, and the same flag is returned.
        if (canInsertBehavior) {
            insertBehavior(activity);
        }

        return canInsertBehavior;
    }

    /**
     * Returns true only when getVersion() is 0, the monthly end date is not blank, and the
     * notification provider holds no row for this package. A null cursor also gives true, and a
     * failure while counting rows is logged and gives true as well. The cursor is closed in the
     * finally block on every return.
     */
    private static final boolean isAppTerminationNotification(Context ctx, PaymentInfo info) {
        String enddate = info.getMonthlyEnddate();
        int status = info.getVersion();
        if (status != 0 || enddate == null || enddate.trim().length() == 0)
            return false;
              
        Uri uri = Uri.parse("content://net.peltarel.android.appstore.client.provider.SdkAppTerminatNotification/Notis");
        Cursor cursor = ctx.getContentResolver().query(uri, null,
                "package_name = ?",  new String[]{ctx.getPackageName()}, null);
        try{
        if(cursor != null) { 
            try{
                int count = cursor.getCount();
                if(count != 0) {
                    return false;
                }            
            }catch(Exception ex){
                Logger.loge("ContentProvider[SdkAppTerminatNotification] Cursor: " + cursor, ex);
            }
        }
        return true;
        } finally {if (cursor != null) cursor.close();}
    }
    
    
    /**
     * Posts a notice of the monthly end date. The {0} placeholder in the ticker and title is
     * filled with the app name, and in the content with the end date. Tapping the notice opens a
     * screen in the client package with the package, name, end date and SDK version as extras.
     */
    private static final void sendAppTerminationNotification(Context context, PaymentInfo paymantInfo) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        final ResourceBundle resource = ResourceBundle.getBundle(
                "net.peltarel.android.license.sdk.messages", context.getResources().getConfiguration().locale);
        int icon = android.R.drawable.stat_notify_error;
        String tickerText = resource.getString("APP_TERMINATION_NOTI_TICK");
        String titleText = resource.getString("APP_TERMINATION_NOTI_TITLE");
        String contentText = resource.getString("APP_TERMINATION_NOTI_CONTEXT");

        // Falls back to the package name when no label can be read; see getAppName.
        CharSequence appName = getAppName(context);
        tickerText = MessageFormat.format(tickerText, appName);
        
        titleText = MessageFormat.format(titleText, appName);
          
        contentText = MessageFormat.format(contentText, paymantInfo.getMonthlyEnddate());
             
        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setClassName("net.smart.appstore.client",
                        "net.smart.appstore.client.sdk.AppTerminatNotificationActivity");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("pkgname", context.getPackageName());
        notificationIntent.putExtra("appName", appName);
        notificationIntent.putExtra("endDate", paymantInfo.getMonthlyEnddate());
        notificationIntent.putExtra(EXTRA_SDK_VERSION, "2.3.0");

        // Request code 0 and no flags, so an existing matching PendingIntent is reused as it is.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, titleText, contentText, contentIntent);
        // A fixed id, so a repeat post replaces this notice instead of adding another; doAction
        // uses a different id, so the two notices do not replace each other.
        mNotificationManager.notify(2147482646, notification);    
    }
    
    /**
     * Returns a status code without any UI. A null service fails the instanceof test and throws
     * UnsupportedOperationException.
     */
    public static int acquireClientAndLicenseForService(Service service) {
    	if (!(service instanceof Service)) 
    		throw new UnsupportedOperationException();

    	System.currentTimeMillis();

        int ret = getStatusForCheckLicense(service);
      	
        System.currentTimeMillis();
        return ret;
    }
    
    /**
     * A null service returns at once. A missing or outdated client posts a notification that links
     * to the download; any other status starts getMatchIntent's Activity, and ALL_PASS gives a
     * null Intent, so nothing happens.
     */
    public static void doAction(Service service) {
         if(! (service instanceof Service)) 
             return;
         int status = getStatusForCheckLicense(service);                
         
         if(status == CLIENT_NOT_INSTALL || status == CLIENT_MUST_UPDATE) {
        	 NotificationManager mNotificationManager = (NotificationManager) service
             .getSystemService(Context.NOTIFICATION_SERVICE);

         final ResourceBundle resource = ResourceBundle.getBundle(
                 "net.peltarel.android.license.sdk.messages", service.getResources().getConfiguration().locale);
         int icon = android.R.drawable.stat_notify_error;
         String tickerText,contentTitle, contentText;
         if(status == CLIENT_NOT_INSTALL) {
        	  tickerText = resource.getString("SERVICE_NOTI_TICK_CLIENT_NOT_FOUND");
              contentTitle = resource.getString("SERVICE_NOTI_TITLE_CLIENT_NOT_FOUND");
              contentText = resource.getString("SERVICE_NOTI_CONTENT_CLIENT_NOT_FOUND");
         } else {
        	 tickerText = resource.getString("SERVICE_NOTI_TICK_CLIENT_MUST_UPDATE");
        	 contentTitle = resource.getString("SERVICE_NOTI_TITLE_CLIENT_MUST_UPDATE");
        	 contentText = resource.getString("SERVICE_NOTI_CONTENT_CLIENT_MUST_UPDATE");         	 
         }

         CharSequence appName = getAppName(service);
         // Only the ticker and title are formatted with the app name; the content text is used as
         // loaded.
         tickerText = MessageFormat.format(tickerText, appName);         
         contentTitle = MessageFormat.format(contentTitle, appName);
               
         Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        
           
         final Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
         Intent notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
         notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // Request code 0 with no flags, so a previously created PendingIntent for the same Intent
         // is reused.
         PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
            
         notification.setLatestEventInfo(service, contentTitle, contentText, contentIntent);
         mNotificationManager.notify(2147482647, notification);    
         } else {
             Intent intent = getMatchIntent(service, status);
             if (intent != null) {
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 service.startActivity(intent);
             }
         }
    }
    
    /**
     * Activity and Service contexts are rejected so that they use their own entry points; any
     * other Context gets the raw status code.
     */
    public static int acquireClientAndLicenseForWidget(Context context) {

        if (context instanceof Activity || context instanceof Service) { throw new UnsupportedOperationException(); }

        int ret = getStatusForCheckLicense(context);
        return ret;
    }
    
    /**
     * Binds a click action to a widget view. On ALL_PASS the Intent is null and no click action is
     * set, so one set earlier on that view is left in place.
     */
    public static void bindAction(Context context, RemoteViews views, int viewId, String callback) {
    	 if (context instanceof Activity || context instanceof Service) { 
    		 throw new UnsupportedOperationException(); 
    	 }
    	 
    	 int status = getStatusForCheckLicense(context);
    	 
         Intent intent = getMatchIntent(context, status);
          
         if(intent != null) {
        	 intent.putExtra("WidgetActionCallback", callback);
    		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		 final PendingIntent pendingIntent = PendingIntent.
    		     getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    		 views.setOnClickPendingIntent(viewId, pendingIntent);	 
         }
    }
    
    /**
     * Maps a status code to an Intent: client problems give the download link, and license,
     * version, login and network states give the license manager. This manager Intent carries no
     * title or vlogId, unlike getLicenseManagerIntent's.
     */
    private static Intent getMatchIntent(Context context, int status) {
        Intent result = null;
        switch(status) {
        case CLIENT_NOT_INSTALL:
            result = getImplicitIntentDownloadAppstoreClient();
            break;
        case CLIENT_MUST_UPDATE:
            result = getImplicitIntentDownloadAppstoreClient();
            break;      
        case VERSION_UPDATE:
        case LICENSE_INVALID:
        case LOGIN_CLIENT:
        case NETWORK_FAIL:
            int version = 0;
            String pkgname = context.getPackageName();
            try {
                version = context.getPackageManager().getPackageInfo(pkgname, 0).versionCode;
            } catch (final Throwable t) {

            }
            
            result = new Intent();
            result.setAction(ACTION_LICENSE_MANAGER);
            result.putExtra("package", pkgname);
            result.putExtra("version", version + "");
            result.putExtra(EXTRA_SDK_VERSION, "2.3.0");       
            break;  
        default: //ALL_PASS   
        }
        return result;       
    }

    private static Intent getImplicitIntentDownloadAppstoreClient() {
        final Uri uri = Uri.parse(URL_DOWLOAD_CLIENT);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    /**
     * Runs the same checks as acquireClientAndLicense but returns a code instead of showing
     * dialogs. Example: a client status of 2 returns CLIENT_MUST_UPDATE (3). Payment info is
     * fetched only when the version window has expired, and this path never records a behavior
     * row.
     */
    private static int getStatusForCheckLicense(Context context) {
    	
    	int storeClientStatus = MiscUtilities.getStoreClientStatus(context);
    	switch (storeClientStatus) {
    	case CLIENT_NOT_INSTALL:
    		return CLIENT_NOT_INSTALL;
    	case 2: // 用戶端需更新
    		return CLIENT_MUST_UPDATE;
    	}
    	
    	PaymentInfo paymentInfo = null;
    	boolean isVersionCheckRequired = isVersionCheckRequired(context);
    	// isVersionCheckRequired has already stored the current time when it returns true, so a
    	// fetch happens at most once per 24 hours even if it returns null, and a null result
    	// leaves the cached version unchanged.
    	if (isVersionCheckRequired) {
    		try {
    			paymentInfo = PaymentInfo.createInstance(context);
    			
    			if (paymentInfo != null) {
                    saveVersionCode(context, paymentInfo);
    			}
    		} catch (PackageManager.NameNotFoundException e1) {
    			return LICENSE_INVALID;
    		}
    	}
    	
        // The version is read from the cache, not from this call's payment info. Example: cached 0
        // (never saved) never exceeds a positive versionCode, so no update is required.
        final int version = getVersionCode(context);
        if (isUpdateRequired(context, version)) {
        	return VERSION_UPDATE;
        }
    	
        final List<License> licenses;
        try {
        	System.currentTimeMillis();
            licenses = LicenseToolkit.getValidLicense(context);
        } catch (final StoreClientNotFoundException ex) {
            return CLIENT_NOT_INSTALL;
        } catch (InvalidLicenseException licenseException) {
            return LICENSE_INVALID;
        }
        
        boolean canInsertBehavior = false;
        // When the window has not expired, paymentInfo is still null here, so the license price
        // type decides whether monthly checks apply.
        if (paymentInfo == null) {
            boolean monthly = false;
            for (int i=0; i<licenses.size(); i++) {
                final License license = licenses.get(i);
                if (license.getPriceType() == 2) {
                    monthly = true;
                    break;
                }
            }
            if (!monthly) {
                canInsertBehavior = true;
            }
        } else {
            if (!PAYMENT_MONTHLY.equals(paymentInfo.getPricetype())) {
                canInsertBehavior = true;
            }
        }
        
        if (!canInsertBehavior) {
            final boolean isLogin = MiscUtilities.isLogin(context);
            if (isLogin) {
                if (!isLicenseCheckRequired(context)) {
                    canInsertBehavior = true;
                } else {
                    // Payment info is fetched on demand once the license window has expired; a
                    // null result is reported as NETWORK_FAIL.
                    if (paymentInfo == null) {
                        try {
                            paymentInfo = PaymentInfo.createInstance(context);

                            if (paymentInfo == null) {
                                return NETWORK_FAIL;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            return LICENSE_INVALID;  
                        }
                    }

                    if(isAppTerminationNotification(context, paymentInfo))
                        sendAppTerminationNotification(context, paymentInfo);
                    
                    // A pay status of 2 or 5 passes and restarts the 24-hour window; any other
                    // value is reported as LICENSE_INVALID.
                    if (paymentInfo.getPaystatus() == 2 || paymentInfo.getPaystatus() == 5) {
                        // old license active
                        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        // update the last check time.
                        editor.putLong(LAST_CHECK_LICENSE_NAME, System.currentTimeMillis());
                        editor.commit();

                        canInsertBehavior = true;
                    } else {
                        return LICENSE_INVALID;
                    }
                }
            } else {
            	// A monthly license without a logged-in client is reported as LOGIN_CLIENT.
            	return LOGIN_CLIENT;
            }
        }
        return ALL_PASS; 
    }
    
    /**
     * 取得裝置端相關資訊. 
     * @param ctx Application context.
     * 
     * @return instance of net.peltarel.android.license.sdk.DeviceInfo
     */    
    public static final DeviceInfo getDeviceInfo(Context ctx) {
		// Reads name and value rows and passes the cursor to DeviceInfo.getInstance, which builds
		// the result from it.
		Cursor c = ctx.getContentResolver().query(DEVICE_INFO_CONTENT_URI, 
				new String[]{"name", 
				"value"}, 
				null, null, null);
		return DeviceInfo.getInstance(c);
	}
    
    public static final boolean isClientPkgname(String pkgname) {
    	// Exact, case-sensitive match; null gives false.
    	return "net.smart.appstore.client".equals(pkgname);
    }
    
    public static final String getClientAppTitle(Context ctx) {
    	return ClientUtils.getClientAppLabel(ctx);
    }

    /**
     * 記錄是否已導向過取得授權. <br>
     * 
     * @param context {@link Context}
     * @param status {@link #FIRST_TIME_RETRIEVE_CODE}/{@link #NOT_FIRST_TIME_RETRIEVE_CODE}
     */
    private static void updateRetrieveStatus(Context context, int status) {
        // Keyed by this app's package name inside the shared file; commit writes before returning.
        final SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getPackageName(), status);
        editor.commit();
    }

    /**
     * True when the stored time is more than 86,400,000 ms (24 × 60 × 60 × 1000) away. Math.abs
     * means a clock set back by over a day also triggers a check. A due check resets the time to
     * 0, so it stays due until a passing pay status stores a new time.
     */
    private static boolean isLicenseCheckRequired(Context context) {
        boolean isCheckLicenseRequired = false;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
        long currentTime = System.currentTimeMillis();
        // A missing time reads as 0, so the first call always finds the check due.
        long lastCheckTime = sharedPreferences.getLong(LAST_CHECK_LICENSE_NAME, 0);
        if (Math.abs(currentTime - lastCheckTime) > 86400000L) {
            isCheckLicenseRequired = true;
        }

        if (isCheckLicenseRequired) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_CHECK_LICENSE_NAME, 0);
            editor.commit();
        }

        return isCheckLicenseRequired;
    }
    
    /**
     * Same 24-hour window, but a due check stores the current time at once, so calls within the
     * next day return false whether or not the fetch then succeeds.
     */
    private static boolean isVersionCheckRequired(Context context) {
        boolean isCheckLicenseRequired = false;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
        long currentTime = System.currentTimeMillis();
        long lastCheckTime = sharedPreferences.getLong(LAST_CHECK_VERSION_NAME, 0);
        if (Math.abs(currentTime - lastCheckTime) > 86400000L) {
            isCheckLicenseRequired = true;
        }

        if (isCheckLicenseRequired) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_CHECK_VERSION_NAME, currentTime);
            editor.commit();
        }

        return isCheckLicenseRequired;
    }
    
    
    private static void saveVersionCode(Context context, PaymentInfo paymentInfo) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null paymentInfo stores 0, which isUpdateRequired never treats as newer than a
        // positive versionCode.
        int version = 0;
        if (paymentInfo != null) {
            version = paymentInfo.getVersion();
        }
        editor.putInt(LASTEST_VERSION_NAME, version);

        editor.commit();
    }
    
    private static int getVersionCode(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
        // 0 until saveVersionCode has run.
        return sharedPreferences.getInt(LASTEST_VERSION_NAME, 0);
    }
    
    /**
     * Strictly greater: version 12 against installed 12 needs no update. If the package cannot be
     * found, the answer is false.
     */
    private static boolean isUpdateRequired(Context context, int latestVersion) {
        boolean isUpdateRequired = false;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (latestVersion > pi.versionCode) {
                isUpdateRequired = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            
        }
        
        return isUpdateRequired;
    }
    
    /**
     * Starts from the package name and replaces it with the label only when the ApplicationInfo
     * lookup succeeds.
     */
    private static final CharSequence getAppName(Context context) {
        CharSequence appName = context.getPackageName();
        final PackageManager pm = context.getPackageManager();
        try {
            final ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = pm.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appName;
    }
    
	/**
	 * Records one behavior row with the package name and versionCode. If the version lookup fails,
	 * the row is inserted without VERSION.
	 */
	private static void insertBehavior(Context context) {
        final ContentValues values = new ContentValues();
        final String packageName = context.getPackageName();
        values.put("PackageName", packageName);
        try {
            values.put("VERSION", context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionCode);
        } catch (final Throwable t) {

        }
        context.getContentResolver().insert(BEHAVIOR_CONTENT_URI, values);
    }
}
