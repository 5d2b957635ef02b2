/*
 * Shows one post. It resolves the post from intent extras, then either fetches it as JSON over
 * HTTP and caches it in SQLite (tbl_posts, tbl_post_file, tbl_category) or reads the cached row.
 * checkOnOff picks the source and then calls getOnlinePost or showOfflinePost. showOfflinePost
 * either opens the in-app purchase flow, when tbl_params ties a SKU to the post, or builds the
 * menu and a ViewPager whose pages show the content and the file list. The db handle, the post
 * cursor and offlineId are shared by all of these steps, and onPause closes db, so each database
 * user reopens it first. A 2-second Handler loop and the DownloadEvents callbacks keep the file
 * list current.
 */
package com.meltalix.ebook.arbaeen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.astuetz.PagerSlidingTabStrip;
import com.meltalix.ebook.util.IabHelper;
import com.meltalix.ebook.util.IabResult;
import com.meltalix.ebook.util.Inventory;
import com.meltalix.ebook.util.Purchase;
import com.meltalix.ebook.view.myVideoView;

import ir.adad.Adad;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the DownloadEvents callbacks at the end of the class. Each one refreshes the file
 * list through updateDlPr: onPublishProgress at most every 2 seconds, and onUpdateStatus only for
 * this post.
 */
public class showContent extends SherlockFragmentActivity implements DownloadEvents {
	SharedPreferences prefs;
	WebView webView;
	DbHelper dbh;
	FlieListAdapter fileListAdapter;
	SQLiteDatabase db;
	Cursor post;
	Cursor fileCursor;
	Handler fileDownloaderHandler;
	Runnable fileDownloaderRunner;
	Handler downloadHandler;
	Runnable downloadRun;
	String postTitle;
	/**
	 * Non-zero only once checkOnOff chooses to fetch the post from the server. getOnlinePost puts
	 * it in the request URL, and addPost uses it to find the row to update.
	 */
	Integer onlineId = 0;
	/**
	 * Local tbl_posts id of the shown post, filled by setPost from the found row. It keys the file
	 * rows, the favourite flag, the billing lookup and the file-list cursor.
	 */
	Integer offlineId = 0;

	// In-app billing
	IabHelper mHelper;
	/**
	 * Set by the inventory query, by the purchase callback or by isPayed. isPayed reads the stored
	 * preference flag, not this field.
	 */
	boolean mIsPremium = false;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10000;
	/**
	 * Static, so it is shared across every instance of this activity. showPayment and
	 * showOfflinePost overwrite it, and it also serves as the key of the purchased flag in the
	 * appBilling preferences.
	 */
	static String SKU_PREMIUM = "";

	static final String TAG = "aaaaa";
	/**
	 * Failure dialog built by showFailure. Its buttons re-show the purchase dialog held in the
	 * next field, so showPurchaseDialog must have run first.
	 */
	okDialog okDialog;
	okCancelDialog dialog;
	private SharedPreferences appBillingPrefs;
	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Both branches show the purchase dialog next. On success, mIsPremium is first set from
		// whether the inventory holds the current SKU.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				showPurchaseDialog();
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");
				// Do we have the premium upgrade?
				mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
				Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
				showPurchaseDialog();
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			}

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On success it only sets mIsPremium. The stored purchased flag is written by
		// showPurchased, which onActivityResult calls after the server confirms the purchase.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				showFailure(result.toString());
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			Log.d(TAG, "Purchase successful.");
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// give user access to premium content
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				mIsPremium = true;
			}

		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		payload = getPayLoad();
		// TODO: verify that the developer payload of the purchase is correct.

		return true;
	}

	/**
	 * Joins the package name, device id and current SKU with "::" separators, e.g. pkg::ID::sku,
	 * then passes that string and the package name to Helper.xorEncrypt. The result is sent as the
	 * purchase payload in showPurchaseDialog.
	 */
	public String getPayLoad() {
		String packageName = getApplicationContext().getPackageName();
		String input = packageName + "::" + Helper.getDeviceId(this) + "::" + SKU_PREMIUM;
		String enString = Helper.xorEncrypt(input, packageName);
		return enString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (data != null) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");

			if (requestCode == RC_REQUEST) {

				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				Log.d(TAG, "responseCode " + responseCode);

				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				if (resultCode == Activity.RESULT_OK && dataSignature != null && !dataSignature.equals(null)) {
					String url = Helper.getValidUrl(this, "?module=billing", true);
					RequestQueue requestQueue = Volley.newRequestQueue(getBaseContext());

					Map<String, String> obj = new HashMap<String, String>();
					obj.put("INAPP_PURCHASE_DATA", purchaseData);
					obj.put("INAPP_DATA_SIGNATURE", dataSignature);

					// The POST body holds the two extras from obj, and the server replies with a
					// JSON object whose status field decides the outcome.
					CustomRequest jsObjRequest = new CustomRequest(Method.POST, url, obj, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Boolean status = false;
							try {
								// Any status other than "0" counts as confirmed. A missing status
								// throws, is caught and leaves status false, which shows the
								// failure dialog.
								status = (response.getString("status").equals("0")) ? false : true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (status) {
								showPurchased(true);
							} else {
								showFailure(getResources().getString(R.string.s_billing_existProblem));
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
					requestQueue.add(jsObjRequest);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
		destroyWebView();
	}

	@SuppressLint("NewApi")
	public void destroyWebView() {
		if (webView != null) {
			webView.removeAllViews();
			webView.loadUrl("about:blank");
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Stores true under the SKU_PREMIUM key in the appBilling preferences, so later isPayed calls
	 * let showOfflinePost past the paywall. Without a dialog it reruns checkOnOff at once. With a
	 * dialog, OK reruns checkOnOff and cancelling goes straight to showOfflinePost.
	 */
	protected void showPurchased(Boolean showDialog) {
		appBillingPrefs = getSharedPreferences("appBilling", 0);
		SharedPreferences.Editor newtask = appBillingPrefs.edit();
		newtask.putBoolean(SKU_PREMIUM, true);
		newtask.commit();
		if (!showDialog) {
			checkOnOff();
		} else {
			final okDialog dialog = new okDialog(this, getResources().getString(R.string.s_billing_successPurchase), getResources().getString(R.string.s_billing_tnxForBuy), true, null);
			View.OnClickListener okListener = new View.OnClickListener() {
				public void onClick(View arg0) {
					checkOnOff();
					dialog.dismiss();
				}
			};
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					showOfflinePost();
					dialog.dismiss();
				}
			});
			dialog.setOnOkListener(okListener);
			dialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!Helper.showAds(this)) {
			Log.d("ADAD", "adad is disabled");
			Adad.setDisabled(true);
		}
		super.onCreate(savedInstanceState);

		// Opens the shared database handle that onPause closes and onResume reopens.
		dbh = new DbHelper(getBaseContext());
		db = dbh.open();

		DownloadTask.updatePausedDownloads(db);

		setContentView(R.layout.show_post);
		prefs = getSharedPreferences("SETTING", 0);

		postTitle = getIntent().getExtras().getString("title");
		TextView titleTv = (TextView) findViewById(R.id.postTitle);
		Helper.changeFont(this, titleTv, Helper.getFont(this));
		titleTv.setText(postTitle);

		// check notification
		if (getIntent().hasExtra("notId")) {
			try {
				Integer notId = getIntent().getExtras().getInt("notId");
				Log.d("notId", "notId " + notId);
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				mNotificationManager.cancel(notId);
			} catch (Exception e) {
				Log.d("getIntent().hasExtra", "Error getIntent().hasExtra");
			}
		}

		// cancel the notification of a finished download
		if (getIntent().hasExtra("dlId")) {
			try {
				int status = DownloadTask.getDlStatus(getIntent().getExtras().getInt("dlId"), db);
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
					mNotificationManager.cancel(getIntent().getExtras().getInt("dlId"));
				}
			} catch (Exception e) {
				Log.d("getIntent().hasExtra()", "Error getIntent().hasExtra()");
			}
		}

		// Resolves the post and either shows it or starts fetching it. It also sets onlineId and
		// offlineId, which the check below reads.
		checkOnOff();

		Log.d("idid", "onlineId:" + onlineId);
		Log.d("idid", "offlineId:" + offlineId);

		// Created every time, but onResume registers only when a receiver also exists, and the
		// receiver is created only in the branch below.
		mIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

		// If both ids are still zero, no cached row was found and no online fetch started, e.g.
		// onId was given but there was no network. The page then shows the need-network message
		// and waits for a Wi-Fi state change.
		if (onlineId == 0 && offlineId == 0) {
			findViewById(R.id.postTarget).setVisibility(View.INVISIBLE);
			findViewById(R.id.postMessageTarget).setVisibility(View.VISIBLE);
			TextView m = (TextView) findViewById(R.id.postMessage);
			m.setVisibility(View.VISIBLE);
			m.setText(R.string.toSeeNeedNet);
			findViewById(R.id.loading).setVisibility(View.GONE);
			// Registered in onResume and removed in onPause. When a Wi-Fi state broadcast arrives
			// and the network is available, it restores the post views and reruns checkOnOff. The
			// first fetched result unregisters it.
			mReciever = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d("onReceive2", "onReceive2 " + intent.getAction().toString());
					if (Helper.isNetworkAvailable(getBaseContext())) {
						Log.d("onReceive", "onReceive");
						findViewById(R.id.postTarget).setVisibility(View.VISIBLE);
						findViewById(R.id.postMessageTarget).setVisibility(View.INVISIBLE);
						findViewById(R.id.postMessage).setVisibility(View.INVISIBLE);

						checkOnOff();

					}
				}
			};
		}

	}

	@SuppressLint("NewApi")
	private void initMenu() {
		final TextView titleTv = (TextView) findViewById(R.id.postTitle);
		final ImageView menu = (ImageView) findViewById(R.id.menu);
		View.OnClickListener menuClickListener = new View.OnClickListener() {

			public void onClick(View anchor) {
				LayoutInflater inflater = (LayoutInflater) showContent.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View menuView = inflater.inflate(R.layout.options_menu, null);
				final PopupWindow popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				popup.setOutsideTouchable(true);
				popup.setTouchable(true);
				popup.setBackgroundDrawable(new BitmapDrawable());

				popup.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Dismisses the popup when the raw screen point falls outside the touched
						// view's on-screen rectangle. Returning false lets the touch continue to
						// its normal handling.
						int x = (int) event.getRawX();
						int y = (int) event.getRawY();
						int[] location = new int[2];
						view.getLocationOnScreen(location);
						int left = location[0];
						int top = location[1];
						int width = view.getWidth();
						int height = view.getHeight();
						if ((x < left) || (x > left + width) || (y < top) || (y > top + height))
							popup.dismiss();
						return false;
					}
				});
				popup.showAsDropDown(anchor, 0, getResources().getDimensionPixelOffset(R.dimen.opt_menu_margin_top));

				View.OnClickListener sendListener = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						// Shares the content column with its HTML tags removed by Html.fromHtml,
						// reading the post cursor at its current row.
						sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(post.getString(post.getColumnIndex("content")).toString()));
						startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.s_share)));
					}
				};
				menuView.findViewById(R.id.btnShare).setOnClickListener(sendListener);
				View.OnClickListener plusListener = new View.OnClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(View arg0) {
						// Text zoom steps up by 20 percent, e.g. 100 to 120, and is stored as
						// textZoom, which showContentInWebView reads. The API 14 check matches the
						// level that added setTextZoom.
						if (webView != null && Build.VERSION.SDK_INT >= 14) {
							WebSettings settings = webView.getSettings();
							int zoom = settings.getTextZoom() + 20;
							settings.setTextZoom(zoom);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("textZoom", zoom);
							editor.commit();
						}
						popup.dismiss();
					}
				};
				menuView.findViewById(R.id.btnZoomIn).setOnClickListener(plusListener);
				View.OnClickListener minusListener = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (webView != null && Build.VERSION.SDK_INT >= 14) {
							WebSettings settings = webView.getSettings();
							// Same as zooming in, but 20 percent smaller, e.g. 120 back to 100.
							int zoom = settings.getTextZoom() - 20;
							settings.setTextZoom(zoom);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("textZoom", zoom);
							editor.commit();
						}
						popup.dismiss();
					}
				};
				menuView.findViewById(R.id.btnZoomOut).setOnClickListener(minusListener);
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Relaunches this activity for the next type-0 post. It passes on the
						// postList, adds one to position, and sends the server id as onId when
						// known, otherwise the local id as ofId. This instance then finishes.
						popup.dismiss();

						Intent intent = new Intent(showContent.this, showContent.class);
						if (getIntent().hasExtra("postList")) {
							intent.putExtra("postList", getIntent().getExtras().getString("postList"));
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if (getIntent().hasExtra("position")) {
							intent.putExtra("position", getIntent().getExtras().getInt("position") + 1);
						}

						if (nextOnlineId != 0) {
							intent.putExtra("onId", nextOnlineId);
							intent.putExtra("title", nextTitle);
							if (Build.VERSION.SDK_INT >= 16) {
								ActivityOptions options = ActivityOptions.makeCustomAnimation(showContent.this, R.anim.animation3, R.anim.animation4);
								Bundle bndlanimation = options.toBundle();
								startActivity(intent, bndlanimation);
							} else {
								// Code for old versions
								startActivity(intent);
							}
							finish();
						} else if (nextOfflineId != 0) {
							intent.putExtra("ofId", nextOfflineId);
							intent.putExtra("title", nextTitle);

							if (Build.VERSION.SDK_INT >= 16) {
								ActivityOptions options = ActivityOptions.makeCustomAnimation(showContent.this, R.anim.animation3, R.anim.animation4);
								Bundle bndlanimation = options.toBundle();
								startActivity(intent, bndlanimation);
							} else {
								// Code for old versions
								startActivity(intent);
							}
							finish();
						}
					}
				};
				// Hidden when checkOnOff found no later type-0 entry, because both next ids then
				// stay 0.
				if (nextOnlineId == 0 && nextOfflineId == 0) {
					menuView.findViewById(R.id.btnNext).setVisibility(View.GONE);
				} else {
					menuView.findViewById(R.id.btnNext).setOnClickListener(nextListener);
				}

				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Mirror of the next handler, using position minus one, the previous ids
						// and the other pair of animations.
						popup.dismiss();
						Log.d("position", "position " + getIntent().getExtras().getInt("position"));
						Intent intent = new Intent(showContent.this, showContent.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if (getIntent().hasExtra("position")) {
							intent.putExtra("position", getIntent().getExtras().getInt("position") - 1);
						}
						if (getIntent().hasExtra("postList")) {
							intent.putExtra("postList", getIntent().getExtras().getString("postList"));
						}
						if (prevOnlineId != 0) {
							intent.putExtra("onId", prevOnlineId);
							intent.putExtra("title", prevTitle);

							if (Build.VERSION.SDK_INT >= 16) {
								ActivityOptions options = ActivityOptions.makeCustomAnimation(showContent.this, R.anim.animation5, R.anim.animation6);
								Bundle bndlanimation = options.toBundle();
								startActivity(intent, bndlanimation);
							} else {
								// Code for old versions
								startActivity(intent);
							}
							finish();
						} else if (prevOfflineId != 0) {
							intent.putExtra("ofId", prevOfflineId);
							intent.putExtra("title", prevTitle);

							if (Build.VERSION.SDK_INT >= 16) {
								ActivityOptions options = ActivityOptions.makeCustomAnimation(showContent.this, R.anim.animation5, R.anim.animation6);
								Bundle bndlanimation = options.toBundle();
								startActivity(intent, bndlanimation);
							} else {
								// Code for old versions
								startActivity(intent);
							}
							finish();
						}
					}
				};
				// Hidden when no earlier type-0 entry was found.
				if (prevOnlineId == 0 && prevOfflineId == 0) {
					menuView.findViewById(R.id.btnPrev).setVisibility(View.GONE);
				} else {
					menuView.findViewById(R.id.btnPrev).setOnClickListener(prevListener);
				}
			}
		};
		menu.setOnClickListener(menuClickListener);
		// Tapping the title opens the same menu.
		titleTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				menu.performClick();
			}
		});
	}

	/**
	 * Neighbour posts that checkOnOff finds in the postList extra. Zero ids mean there is no
	 * neighbour and hide the matching menu button.
	 */
	private int nextOnlineId = 0;
	private int nextOfflineId = 0;
	private int prevOnlineId = 0;
	private int prevOfflineId = 0;
	private String nextTitle = "";
	private String prevTitle = "";

	/**
	 * Missing onId or ofId extras read as 0. With a postList extra it scans the JSON array forward
	 * from position + 1 and backward from position - 1 for the nearest entry whose type is 0. E.g.
	 * at position 2 with types [0,1,0,1,0], the next post is index 4 and the previous is index 0.
	 * Parse errors leave the neighbours at 0.
	 */
	private void checkOnOff() {
		int onId = getIntent().getExtras().getInt("onId");
		int ofId = getIntent().getExtras().getInt("ofId");
		if (getIntent().hasExtra("postList")) {
			try {
				int position = getIntent().getExtras().getInt("position");
				JSONArray postList = new JSONArray(getIntent().getExtras().getString("postList"));
				try {
					for (int i = position + 1; i < postList.length(); i++) {
						// find the next post of type 0
						if (postList.getJSONObject(i).getInt("type") == 0) {
							JSONObject nextPost = postList.getJSONObject(i);
							nextOfflineId = nextPost.getInt("ofId");
							nextOnlineId = nextPost.getInt("onId");
							nextTitle = nextPost.getString("title");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					for (int i = position - 1; i >= 0; i--) {
						// find the previous post of type 0
						if (postList.getJSONObject(i).getInt("type") == 0) {
							JSONObject prevPost = postList.getJSONObject(i);
							prevOfflineId = prevPost.getInt("ofId");
							prevOnlineId = prevPost.getInt("onId");
							prevTitle = prevPost.getString("title");
							break;
						}
					}
				} catch (Exception e) {

				}
			} catch (JSONException e) {

			}
		}

		Log.d("idid", "ofid:" + ofId);
		Log.d("idid", "onid:" + onId);
		// Looks the post up locally first, which also fills offlineId when a row exists.
		setPost(ofId, onId);
		if (onId != 0 && Helper.isNetworkAvailable(getBaseContext())) {
			// Fetches online only when there is network and a server id. Even then it fetches only
			// if there is no cached row, or if the row has a non-zero onlineId, allowToSurfOnline
			// is not "0" and the cache is stale or empty. Stale means lastVisited +
			// contentCacheTime < now, so a row saved with lastVisited 0 counts as stale.
			if (post == null || post.getCount() == 0 || (!post.getString(post.getColumnIndex("onlineId")).equals("0") && !post.getString(post.getColumnIndex("allowToSurfOnline")).equals("0") && ((post.getLong(post.getColumnIndex("lastVisited")) + getResources().getInteger(R.integer.contentCacheTime)) < System.currentTimeMillis() || post.getString(post.getColumnIndex("content")) == null || post.getString(post.getColumnIndex("content")).equals("")))) {
				if (post != null && post.getCount() > 0) {
					Log.d("id", "lastVisited " + post.getLong(post.getColumnIndex("lastVisited")));
					Log.d("id", "contentCacheTime " + getResources().getInteger(R.integer.contentCacheTime));
				}
				onlineId = onId;
				Log.d("idid", "onlineId Set:" + onlineId);
			}
		}
		// onlineId is a field, so a value set by an earlier run of this method also sends this run
		// online.
		if (onlineId != 0) {
			getOnlinePost();
		} else {
			showOfflinePost();
		}
	}

	/**
	 * Reads the purchased flag that showPurchased stores under the current SKU_PREMIUM, so
	 * showOfflinePost must set the SKU before calling this.
	 */
	private boolean isPayed() {
		appBillingPrefs = getSharedPreferences("appBilling", 0);
		mIsPremium = appBillingPrefs.getBoolean(SKU_PREMIUM, false);
		return mIsPremium;
	}

	/**
	 * Shows the billing error text. Either OK or cancel re-opens the purchase dialog, so the user
	 * can try again.
	 */
	protected void showFailure(String result) {
		View.OnClickListener okListener = new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.show();
				okDialog.dismiss();
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				dialog.show();
				okDialog.dismiss();
			}
		};
		okDialog = new okDialog(this, getResources().getString(R.string.s_billing_problemToPay), result, okListener, true, cancel);
		okDialog.show();
	}

	/**
	 * Without the store's payment permission, the user can only close the activity. Otherwise it
	 * stores the SKU, creates the billing helper with the given key and starts asynchronous setup.
	 * When setup ends, successful or not, inventory is queried and mGotInventoryListener shows the
	 * purchase dialog.
	 */
	public void showPayment(String rsa, String sku) {
		if (!Helper.hasPermission(this, "com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR")) {
			final okDialog dialog = new okDialog(this, getResources().getString(R.string.s_billing_existProblem), getResources().getString(R.string.s_billing_hasnt_premission), true, null);
			View.OnClickListener okListener = new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			};
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			dialog.setOnOkListener(okListener);
			dialog.show();
		} else {

			String base64EncodedPublicKey = rsa;
			SKU_PREMIUM = sku;
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			try {
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished.");
						mHelperSettuped = true;
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.d(TAG, "Problem setting up In-app Billing: " + result);
						}
						try {
							mHelper.queryInventoryAsync(mGotInventoryListener);
						} catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
			Log.d(TAG, "Starting setup.");

		}
	}

	Boolean mHelperSettuped = false;
	String productTitle = "";
	String productDescription = "";

	/**
	 * OK starts the purchase flow under RC_REQUEST with getPayLoad as the payload, so the result
	 * returns through onActivityResult. The cancel button and cancelling the dialog both finish
	 * the activity, so the post is not shown without a purchase.
	 */
	public void showPurchaseDialog() {

		View.OnClickListener okListener = new View.OnClickListener() {
			public void onClick(View arg0) {
				mHelper.launchPurchaseFlow(showContent.this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, getPayLoad());

				dialog.dismiss();
			}
		};
		View.OnClickListener cancelListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("cancelListener", "cancelListener");
				finish();
			}
		};

		dialog = new okCancelDialog(this, productTitle, productDescription, okListener, cancelListener, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Set once the server reply parses as JSON. The watchdog in getOnlinePost treats false as a
	 * failed fetch.
	 */
	boolean succsGet = false;

	/**
	 * Fetches the post JSON on a worker thread, then stores it in SQLite and shows it on the UI
	 * thread. The running flag and the asyncTask field let a stale or timed-out task be ignored.
	 */
	public class getPostContent extends AsyncTask<String, Void, String> {
		Context context;

		public getPostContent(Context baseContext) {
			context = baseContext;
		}

		/**
		 * Clears running only while this task is still the current one, so cancelling an older
		 * task does not stop a newer request.
		 */
		protected void onCancelled() {
			if (asyncTask == this) {
				running = false;
			}
		};

		@Override
		protected String doInBackground(String... urls) {
			// Returns null when running was cleared before the work began; onPostExecute turns
			// null into the retry dialog.
			if (running) {
				return GET(urls[0]);
			} else {
				return null;
			}
		}

		/**
		 * Any exception, such as no network, yields an empty string. That string fails JSON
		 * parsing later and leads to the offline fallback or the retry dialog.
		 */
		public String GET(String url) {
			String result = "";
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
				InputStream inputStream = httpResponse.getEntity().getContent();
				if (inputStream != null)
					result = convertInputStreamToString(inputStream);
				else
					result = "Did not work!";
			} catch (Exception e) {
				Log.d("InputStream", "" + e.getLocalizedMessage());
			}
			return result;
		}

		/**
		 * readLine drops line breaks, so the lines are joined without separators; e.g. {"a": and
		 * 1} become {"a":1}.
		 */
		private String convertInputStreamToString(InputStream inputStream) throws IOException {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			String result = "";
			while ((line = bufferedReader.readLine()) != null) {
				result += line;
			}
			inputStream.close();
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			Log.d("onPostExecute", "onPostExecute");
			if (mReciever != null) {
				unregisterReceiver(mReciever);
			}
			mReciever = null;
			// A result is ignored if this task was cancelled or running was cleared in the
			// meantime.
			if (!isCancelled() && running) {
				if (result == null) {
					failedRetrieve(showContent.this);
				} else {
					try {
						JSONObject postDetail = new JSONObject(result);
						succsGet = true;
						JSONObject bill = null;
						try {
							// A bill object in the reply means the post is sold. productTitle and
							// productDescription feed the purchase dialog, payment starts, and
							// nothing is cached. Without bill, getJSONObject throws and the catch
							// lets the content path run.
							bill = postDetail.getJSONObject("bill");
							if (!bill.equals(null) && !bill.equals("")) {
								String sku = bill.getString("sku");
								productTitle = bill.getString("title");
								productDescription = bill.getString("description");
								String productType = bill.getString("type");
								String rsa = getRsa();
								showPayment(rsa, sku);
								return;
							}
						} catch (Exception e) {
						}

						String postContentValue = postDetail.getString("content");
						String img = postDetail.getString("img");
						String date = postDetail.getString("date");
						// catTemplate defaults to 1 when absent.
						int catTemplate = 1;
						try {
							catTemplate = postDetail.getInt("catTemplate");
						} catch (Exception e) {

						}
						String categoryId = "0";
						String categoryTitle = "";
						int categoryPos = 0;
						// If any of the three category fields is missing, id and title reset to
						// "0" and "", and addCategory then writes no category.
						try {
							categoryId = postDetail.getString("categoryId");
							categoryTitle = postDetail.getString("categoryTitle");
							categoryPos = postDetail.getInt("categoryPos");
						} catch (Exception e) {
							categoryId = "0";
							categoryTitle = "";
						}
						// The title comes from the intent, not the reply, and onlineId is the
						// requested server id.
						ContentValues values = new ContentValues();
						values.put("img", img);
						values.put("title", postTitle);
						values.put("date", date);
						values.put("content", postContentValue);
						values.put("categoryId", categoryId);
						values.put("onlineId", onlineId);
						values.put("allowToSurfOnline", postDetail.getString("ato"));

						// lastVisited is set to now only when the server allows caching. A value
						// of 0 makes checkOnOff treat the row as stale and fetch again next time.
						if (postDetail.getString("cacheContent").equals("1")) {
							values.put("lastVisited", System.currentTimeMillis());
						} else {
							values.put("lastVisited", 0);
						}
						values.put("visited", "1");

						// Writes the category, then upserts the post by onlineId.
						addPost(values, categoryId, categoryTitle, categoryPos, catTemplate);

						// Re-reads the row so offlineId holds the local id, which a newly inserted
						// post did not have yet. The file delete and inserts below key on it.
						setPost(offlineId, onlineId);

						JSONArray filesObject = postDetail.getJSONArray("files");
						Log.d("files", "files " + filesObject.length());
						// Type 1 marks file rows that came from the server. They are removed
						// before the fresh list is inserted, so repeated fetches do not duplicate
						// them.
						db.execSQL("delete from tbl_post_file where type=1 and postId=" + offlineId);

						for (int i = 0; i < filesObject.length(); i++) {
							// A file entry missing any field is skipped, and the rest are still
							// stored.
							try {
								String fileTitleRow = filesObject.getJSONObject(i).getString("title");
								String fileIdRow = filesObject.getJSONObject(i).getString("id");
								int fileSizeRow = filesObject.getJSONObject(i).getInt("size");
								String fileTypeRow = filesObject.getJSONObject(i).getString("type");
								String fileIndexRow = filesObject.getJSONObject(i).getString("fileIndex");
								String fileAddressRow = filesObject.getJSONObject(i).getString("address");
								addFilePost(fileTitleRow, fileIdRow, fileSizeRow, fileTypeRow, fileIndexRow, fileAddressRow);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						showOfflinePost();
					} catch (JSONException e) {
						// A malformed reply falls back to the cached copy when one exists;
						// otherwise it offers a retry.
						if (offlineId != 0) {
							showOfflinePost();
						} else {
							failedRetrieve(showContent.this);
						}
						e.printStackTrace();
					}
				}
			}// isCancelled
		}// postExcecute
	}// asyncTask

	/**
	 * Returns the first non-empty value stored under the appBilling reference and the key shown,
	 * or null when there is none. showOfflinePost needs a non-null key to start billing.
	 */
	private String getRsa() {
		Cursor rsaC = db.rawQuery("select value from tbl_params where refrence='appBilling' and key='rsa_bazaar' and value!='' limit 1", null);
		String rsa = null;
		if (rsaC.getCount() > 0) {
			rsaC.moveToFirst();
			rsa = rsaC.getString(rsaC.getColumnIndex("value"));
		}
		return rsa;
	}

	/**
	 * Needs a post cursor from setPost; an empty cursor is re-queried once. If tbl_params links a
	 * SKU to this post, a key exists and isPayed is false, it starts billing and shows nothing
	 * else. Otherwise it builds the menu, the file cursor, the tabs and the favourite box, then
	 * hides the loading view.
	 */
	private void showOfflinePost() {
		if (post.getCount() == 0) {
			setPost(offlineId, onlineId);
		}
		if (post.getCount() != 0) {
			Cursor appBilling = db.rawQuery("select key,title,value from tbl_params where refrence='appBilling' and foreignKey=" + offlineId + " limit 1", null);
			String rsa = getRsa();
			if (appBilling.getCount() != 0 && rsa != null) {

				appBilling.moveToFirst();
				String sku = appBilling.getString(appBilling.getColumnIndex("key"));
				productTitle = appBilling.getString(appBilling.getColumnIndex("title"));
				productDescription = appBilling.getString(appBilling.getColumnIndex("value"));
				SKU_PREMIUM = sku;
				if (!isPayed()) {
					Log.d("sku", "sku " + sku);
					showPayment(rsa, sku);
					return;
				}
			}

			initMenu();
			updateCursor();
			Log.d("showOfflinePost", "showOfflinePost onlineId" + onlineId + " offlineId:" + offlineId);
			initTabs();

			CheckBox faved = (CheckBox) findViewById(R.id.faveChecked);
			// Writes faved as 1 or 0, with the current time, to this post's row, reopening the
			// database if onPause closed it.
			faved.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean check) {
					if (!db.isOpen())
						db = dbh.open();
					int i = (check) ? 1 : 0;
					ContentValues values = new ContentValues();
					values.put("faved", i);
					values.put("favedTime", System.currentTimeMillis());
					db.update("tbl_posts", values, "id=" + offlineId, null);
				}
			});

			// The listener is already attached, so checking an unchecked box here also runs it and
			// rewrites favedTime.
			if (isFaved()) {
				faved.setChecked(true);
			}

			findViewById(R.id.loading).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds one tab per kind of material present. The content tab comes first when the content
	 * column is non-empty, then the files tab, which gets a different icon when the only file is a
	 * video. The pages themselves follow the contentTabOrder resource, where 0 is the file list
	 * and 1 is the content.
	 */
	public void initTabs() {
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setVisibility(View.VISIBLE);
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		tabs.setIndicatorColor(Settings.getInt(getBaseContext(), R.color.showPostTabsColor));

		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		ArrayList<Integer> tabIcons = new ArrayList<>();
		if (!post.getString(post.getColumnIndex("content")).equals("")) {
			tabIcons.add(R.drawable.tab_home);
		}
		if (fileCursor.getCount() == 1 && isVideoFile(fileCursor)) {
			tabIcons.add(R.drawable.ic_about_1);
		} else if (fileCursor.getCount() > 0) {
			tabIcons.add(R.drawable.tab_download);
		}
		final int[] ICONS = new int[tabIcons.size()];
		for (int i = 0; i < tabIcons.size(); i++) {
			ICONS[i] = tabIcons.get(i).intValue();
		}
		// read sort from res; a post with a single page keeps only the page it has
		int[] SORT = getResources().getIntArray(R.array.contentTabOrder);
		// With a single tab, the resource order is replaced by the one page that exists; e.g.
		// empty content with two files gives icons [download] and order [0].
		if (ICONS.length == 1) {
			SORT = new int[] { post.getString(post.getColumnIndex("content")).equals("") ? 0 : 1 };
		}

		final PostPagerAdapter adapter = new PostPagerAdapter(getSupportFragmentManager(), ICONS, SORT);
		pager.setAdapter(adapter);
		// Keeps all pages instantiated, so the web view and the file list are not rebuilt on
		// swipes.
		pager.setOffscreenPageLimit(tabIcons.size());
		tabs.setViewPager(pager);
		// A single tab needs no strip.
		if (tabIcons.size() < 2) {
			tabs.setVisibility(View.GONE);
		}
		// Starts on page 0. Then one timer per later page fires after 1000 ms and switches to that
		// page on the UI thread through a Handler. All timers share the same delay, so with two
		// tabs the pager ends on page 1 a second later.
		pager.setCurrentItem(0);
		for (int i = 1; i <= tabIcons.size() - 1; i++) {
			final int page = i;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										pager.setCurrentItem(page);
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Each timer runs once, and cancelling it ends its thread.
					timer.cancel();
				}
			}, 1000);
		}
	}

	/**
	 * View-based adapter. Positions map to page kinds through pageSort, and each page's view is
	 * both the child added to the container and the key object.
	 */
	public class PostPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
		private int[] ICONS;
		int[] pageSort;

		public PostPagerAdapter(FragmentManager fm, int[] ICONS, int[] SORT) {
			this.pageSort = SORT;
			this.ICONS = ICONS;
		}

		@Override
		public int getCount() {
			return ICONS.length;
		}

		@Override
		public int getPageIconResId(int position) {
			return ICONS[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Kind 0 inflates the file list and fills it through showPostFiles. Kind 1 shows the
			// content in a WebView when the showOnTextView setting is 0, otherwise in a TextView.
			int page = pageSort[position];
			Log.d("instantiateItem", "instantiateItem " + page);
			View view = null;
			Context context = getBaseContext();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch (page) {
			case 0:
				view = inflater.inflate(R.layout.post_files_target, container, false);
				showPostFiles(view);
				break;
			case 1:
				if (Settings.getInt(getBaseContext(), R.integer.showOnTextView) == 0) {
					view = inflater.inflate(R.layout.post_content_web_view, null);
					showContentInWebView(view);
				} else {
					view = inflater.inflate(R.layout.post_content_text_view, null);
					showContentInTextView(view);
				}
				break;
			default:
				break;
			}
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the view itself, so matching is by identity.
			return v == ((View) o);
		}
	}

	/**
	 * Non-null only when onCreate found no post to show; see the Wi-Fi retry there.
	 */
	private BroadcastReceiver mReciever;
	/**
	 * Volatile because doInBackground reads it on the worker thread while the UI thread changes
	 * it.
	 */
	private volatile boolean running = true;

	/**
	 * Hides the loading view and offers a retry, but only for a live current request and only when
	 * no retry dialog is already showing. Yes calls getOnlinePost again; No finishes the activity.
	 */
	private void failedRetrieve(Context context) {
		findViewById(R.id.loading).setVisibility(View.INVISIBLE);

		if (asyncTask != null && !asyncTask.isCancelled() && running) {
			if (alertDialog == null || !alertDialog.isShowing()) {
				alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				alertDialog.setTitle(R.string.problemToConnect);
				alertDialog.setMessage(getResources().getString(R.string.wantToTry));
				alertDialog.setIcon(R.drawable.ic_action_user);
				alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getOnlinePost();
					}
				});
				alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialog.show();
			}
		}
	}

	AlertDialog alertDialog;
	private IntentFilter mIntentFilter;

	AsyncTask<String, Void, String> asyncTask;
	long lastUpdateTime = 0;

	/**
	 * Starts a fresh request for onlineId and a watchdog timer with the configured timeout. The
	 * task is captured in task, so the watchdog acts only if no newer request has replaced it and
	 * the reply has not parsed yet.
	 */
	private void getOnlinePost() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		succsGet = false;
		running = true;
		asyncTask = new getPostContent(getBaseContext());
		final AsyncTask<String, Void, String> task = asyncTask;
		asyncTask.execute(Helper.getValidUrl(getBaseContext(), "?module=postContent&postId=" + onlineId, true));

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					if (!succsGet) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (asyncTask == task) {
									// failedRetrieve runs before cancel because it shows nothing
									// for a cancelled task. Cancelling then keeps onPostExecute
									// from running and clears running through onCancelled, so a
									// late reply is ignored.
									failedRetrieve(showContent.this);
									asyncTask.cancel(true);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				timer.cancel();

			}
		}, Settings.getInt(getBaseContext(), R.integer.timeout));
	}

	/**
	 * File-row counts of the shown post, where -1 means none recorded yet. updateAdapter rebuilds
	 * the whole page when the count changes, e.g. after a fetch adds files.
	 */
	int currentLength = 0;
	int oldLength = -1;

	/**
	 * True when this post's row has faved=1. The local cursor shadows the post field and is closed
	 * in both branches.
	 */
	public Boolean isFaved() {
		Cursor post = db.rawQuery("select faved from tbl_posts where faved=1 and id=" + offlineId, null);
		post.moveToFirst();
		if (post.getCount() == 0) {
			post.close();
			return false;
		} else {
			post.close();
			return true;
		}
	}

	/**
	 * Moves the given cursor to its first row and maps that file's extension to a MIME type; e.g.
	 * clip.mp4 gives video/mp4 and so returns true. An unknown extension gives null and false. Any
	 * exception, such as a MIME type shorter than five characters, also gives false.
	 */
	private boolean isVideoFile(Cursor fileCursor) {
		fileCursor.moveToFirst();
		String url = fileCursor.getString(fileCursor.getColumnIndex("fileUrl"));
		Log.d("url", "url " + url);
		boolean result = false;
		try {
			File file = new File(url);
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
			if (mimeType != null && mimeType.substring(0, 5).equals("video")) {
				return true;
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Reopens db if it is closed, then looks up by local id first and falls back to the server id.
	 * With both ids 0 it returns false and leaves post as it was. A found row sets offlineId and
	 * leaves the cursor on that row, which the other readers of post rely on.
	 */
	private Boolean setPost(int ofId, int onId) {
		if (!db.isOpen()) {
			db = dbh.open();
		}
		if (ofId != 0) {
			post = db.rawQuery("select * from tbl_posts where id=" + ofId + " limit 1", null);
		} else if (onId != 0) {
			post = db.rawQuery("select * from tbl_posts where onlineId=" + onId + " limit 1", null);
		} else {
			return false;
		}

		post.moveToFirst();
		if (post.getCount() == 0) {
			return false;
		} else {
			Log.d("setPost", "setPost " + post.getCount());
			offlineId = post.getInt(post.getColumnIndex("id"));
			return true;
		}
	}

	/**
	 * Sets the raw text first, then replaces it with the HTML parsed after postHelper.sanString.
	 * Each img tag gets line breaks and a rule before it. URLImageParser loads the images; if it
	 * cannot be built, the parse runs without an image getter.
	 */
	public void showContentInTextView(View view) {
		TextView contentTv = (TextView) view.findViewById(R.id.showContentView);
		contentTv.setText(post.getString(post.getColumnIndex("content")));
		String content = post.getString(post.getColumnIndex("content"));
		if (content == null) {
			content = "";
		}
		Spanned htmlSpan;
		content = postHelper.sanString(content);
		content = content.replaceAll("<img", "<br/><br/><br/><hr/><img");
		URLImageParser p = null;
		try {
			p = new URLImageParser(contentTv, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		htmlSpan = Html.fromHtml(content, p, null);

		contentTv.setText(htmlSpan);

	}

	myVideoView mv;

	/**
	 * Plays the URL of the first file row in the page's video view; onPause stops it through mv.
	 */
	public void showVideoView(View view) {
		fileCursor.moveToFirst();
		String url = fileCursor.getString(fileCursor.getColumnIndex("fileUrl"));

		mv = (myVideoView) view.findViewById(R.id.videoView);
		mv.setDataSource(url);
		mv.start();
	}

	/**
	 * Renders the content as a local page. The stored textZoom applies (100 by default), literal
	 * backslash-n and backslash-r pairs become real line breaks, CDATA markers are cut, and &zwnj;
	 * entities become spaces.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void showContentInWebView(View view) {
		webView = (WebView) view.findViewById(R.id.showContentView);
		WebSettings settings = webView.getSettings();
		// These setters exist from API 16. The two false settings stop scripts in file-URL pages
		// from reading other origins and other file URLs.
		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowContentAccess(true);
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
		}

		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		int zoom = prefs.getInt("textZoom", 100);
		settings.setTextZoom(zoom);
		settings.setDomStorageEnabled(true);
		String tpostContent = post.getString(post.getColumnIndex("content"));
		if (tpostContent == null) {
			tpostContent = "";
		}
		tpostContent = tpostContent.replace("\\n", "\n").replace("\\r", "\r").replace("<![CDATA[", "").replace("]]>", "");
		tpostContent = tpostContent.replaceAll("\\&zwnj\\;", " ");

		final String postContent = tpostContent;
		// Exposes JavaScriptInterface to page scripts as the global object android, bound to this
		// post's local id.
		webView.addJavascriptInterface(new JavaScriptInterface(getBaseContext(), offlineId), "android");
		// The asset base URL makes the relative css and js paths load from the app's assets
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/",
				"<html>"
						+ "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
						+ "<head>"
						+

						"\t<link href='css/docs.min.css' rel='stylesheet'>" +

						"<link href='css/bootstrap.min.css' rel='stylesheet'>" + "<link href='css/bootstrap-rtl.min.css' rel='stylesheet'>"
						+ "<link href='css/custom.css' rel='stylesheet'>" + "<script src='js/jquery.min.js'></script>"
						+ "<script src='js/scripts.js'></script>"
						+ "<script src='js/bootstrap.min.js'></script>"
						+

						"</head>" +

						"<body>" +

						"<style>" + "body{font-size: 100%;margin:15px;direction:rtl;text-align:rtl;}" + "img{max-width:100%;height:auto;}" + "*{line-height: 160% !important;}" + "</style>"
						
						+ postContent
						+ "</body>"
						+ "</html>", "text/html", "utf-8", null);
	}

	/**
	 * Set when the files page is built; until then updateAdapter leaves the list alone.
	 */
	private ListView filesListView;

	/**
	 * Refreshes the file cursor. Only when the post has files does it bind the list, fill it and
	 * start the polling loop.
	 */
	public void showPostFiles(View view) {

		updateCursor();
		Log.d("showPostFiles", "showPostFiles " + fileCursor.getCount());
		if (fileCursor.getCount() != 0) {
			filesListView = (ListView) view.findViewById(R.id.post_files);

			updateAdapter();
			runCycle();
		}
	}

	/**
	 * Starts the 2-second refresh loop only when none is running. onPause removes the callback and
	 * sets the handler to null, so onResume can start it again. The first run is immediate.
	 * lastUpdateTime, which onPublishProgress also uses, skips a refresh if one happened within
	 * the last 2 seconds.
	 */
	private void runCycle() {
		if (downloadHandler == null) {
			downloadHandler = new Handler();
			downloadRun = new Runnable() {
				@Override
				public void run() {
					if (System.currentTimeMillis() - lastUpdateTime > 2000 || lastUpdateTime == 0) {
						updateDlPr();
						lastUpdateTime = System.currentTimeMillis();
					}
					downloadHandler.postDelayed(this, 2000);
				}
			};
			downloadHandler.postDelayed(downloadRun, 0);
		}
	}

	public void back(View view) {
		super.onBackPressed();
	}

	/**
	 * Stores one server file for the current offlineId with type 1, the marker the fetch deletes
	 * by. The server file id goes in onlineId.
	 */
	private void addFilePost(String fileTitleRow, String fileIdRow, int fileSizeRow, String fileTypeRow, String fileIndexRow, String fileAddressRow) {
		if (!db.isOpen()) {
			db = dbh.open();
		}
		ContentValues values = new ContentValues();
		values.put("title", fileTitleRow);
		values.put("type", 1);
		values.put("fileIndex", fileIndexRow);
		values.put("address", fileAddressRow);
		values.put("size", fileSizeRow);
		values.put("postId", offlineId);
		values.put("onlineId", fileIdRow);
		Log.d("fileTitleRow", "fileTitleRow " + fileTitleRow);
		db.insert("tbl_post_file", null, values);
	}

	/**
	 * Re-registers the Wi-Fi receiver, reopens the database closed in onPause and restarts
	 * polling.
	 */
	@Override
	public void onResume() {
		if (mReciever != null && mIntentFilter != null) {
			registerReceiver(mReciever, mIntentFilter);
		}
		if (!db.isOpen()) {
			db = dbh.open();
		}
		runCycle();

		super.onResume();
	}

	/**
	 * Closes the database, so every later database user must reopen it first. It cancels and drops
	 * the pending fetch, which also keeps its watchdog from showing a retry dialog, and it stops
	 * polling and video.
	 */
	@Override
	public void onPause() {
		if (mReciever != null) {
			unregisterReceiver(mReciever);
		}

		Log.d("onPause", "onPause showContent");
		if (db.isOpen()) {
			db.close();
		}

		if (asyncTask != null && !asyncTask.isCancelled()) {
			asyncTask.cancel(true);
			asyncTask = null;
		}

		if (downloadHandler != null) {
			downloadHandler.removeCallbacks(downloadRun);
			downloadHandler = null;
		}

		if (mv != null) {
			mv.stop();
		}

		super.onPause();
	}

	/**
	 * Runs updateAdapter on the UI thread, so the download callbacks and the polling loop can call
	 * this from any thread.
	 */
	private void updateDlPr() {
		runOnUiThread(new Runnable() {
			public void run() {
				updateAdapter();
			}
		});
	}

	/**
	 * Unlike the other reopen checks, this one also handles a null handle.
	 */
	protected void checkDb() {
		if (db == null || !db.isOpen()) {
			db = dbh.open();
		}
	}

	/**
	 * Upserts a category by id, with storable fixed at 1. An id of "0" means no category and
	 * writes nothing.
	 */
	public void addCategory(String categoryId, String title, int sort, int catTemplate) {
		if (!categoryId.equals("0")) {
			Cursor c = db.rawQuery("select id from tbl_category where id=" + categoryId, null);
			ContentValues values = new ContentValues();
			values.put("id", categoryId);
			values.put("title", title);
			values.put("sort", sort);
			values.put("storable", 1);
			values.put("template", catTemplate);
			if (c.getCount() == 0) {
				db.insert("tbl_category", null, values);
			} else {
				db.update("tbl_category", values, "id=" + categoryId, null);
			}
			c.close();
		}
	}

	/**
	 * Ensures the category exists, then updates the post row matching the current onlineId field
	 * or inserts a new one. From onPostExecute, that field equals the onlineId inside values.
	 */
	public void addPost(ContentValues values, String categoryId, String categoryTitle, int categoryPos, int catTemplate) {
		addCategory(categoryId, categoryTitle, categoryPos, catTemplate);
		Cursor c = db.rawQuery("select id from tbl_posts where onlineId=" + onlineId, null);

		if (c.getCount() > 0) {
			db.update("tbl_posts", values, "onlineId=" + onlineId, null);
		} else {
			db.insert("tbl_posts", null, values);
		}
		c.close();
	}

	/**
	 * Closes the previous cursor before replacing it. The left join keeps every file row of the
	 * post and adds download columns when a tbl_downloads row of the same post has the same URL.
	 * The first call also seeds oldLength.
	 */
	private void updateCursor() {
		if (fileCursor != null) {
			fileCursor.close();
		}
		fileCursor = db.rawQuery("select tbl_downloads.fileTitle as downloadTitle,tbl_downloads.id as dlId,tbl_downloads.type as downloadType,"
				+ "tbl_downloads.url as downloadUrl,tbl_downloads.totalSize as downloadSize,tbl_downloads.status,tbl_downloads.downloaded,tbl_downloads.fileDir,"
				+ "tbl_post_file.id as fileId,tbl_post_file.title as fileTitle,tbl_post_file.type as fileType,tbl_post_file.address as fileUrl,tbl_post_file.size as fileSize "
				+ "from tbl_post_file " + "left join tbl_downloads on tbl_downloads.postId=" + offlineId + " and tbl_downloads.url=tbl_post_file.address " + "where tbl_post_file.postId="
				+ offlineId, null);

		currentLength = fileCursor.getCount();
		if (oldLength == -1) {
			oldLength = currentLength;
		}
	}

	/**
	 * Does nothing without a local id. If the file count has changed since it was last recorded,
	 * the whole post is rebuilt through showOfflinePost, which recreates the tabs. Otherwise a new
	 * adapter is filled from every row, and the list's scroll position (first visible item and its
	 * top offset) is restored.
	 */
	final void updateAdapter() {
		if (offlineId != 0) {
			checkDb();
			updateCursor();
			if (currentLength != oldLength && oldLength != -1) {
				oldLength = currentLength;
				showOfflinePost();
			} else {
				if (filesListView != null && fileCursor.getCount() != 0) {
					fileListAdapter = new FlieListAdapter(this, db);
					fileCursor.moveToFirst();
					int savedPosition = filesListView.getFirstVisiblePosition();
					View firstVisibleView = filesListView.getChildAt(0);
					int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
					do {

						Integer fileId = fileCursor.getInt(fileCursor.getColumnIndex("fileId"));
						if (fileId == null) {
							fileId = 0;
						}

						// Title and URL prefer the tbl_post_file column and fall back to the
						// download columns when empty. fileDir falls back to the download URL.
						String fileTitle = fileCursor.getString(fileCursor.getColumnIndex("fileTitle"));
						if (fileTitle == null || fileTitle.equals("") || fileTitle.equals(null)) {
							fileTitle = fileCursor.getString(fileCursor.getColumnIndex("downloadTitle"));
						}

						String url = fileCursor.getString(fileCursor.getColumnIndex("fileUrl"));
						if (url == null || url.equals("") || url.equals(null)) {
							url = fileCursor.getString(fileCursor.getColumnIndex("downloadUrl"));
						}

						String fileDir = fileCursor.getString(fileCursor.getColumnIndex("fileDir"));
						if (fileDir == null || fileDir.equals("") || fileDir.equals(null)) {
							fileDir = fileCursor.getString(fileCursor.getColumnIndex("downloadUrl"));
						}

						// A zero download size, e.g. when there is no matching download row, falls
						// back to the size listed for the file.
						int totalSize = fileCursor.getInt(fileCursor.getColumnIndex("downloadSize"));
						if (totalSize == 0) {
							totalSize = fileCursor.getInt(fileCursor.getColumnIndex("fileSize"));
						}

						// A zero file type falls back to the download's type.
						int type = fileCursor.getInt(fileCursor.getColumnIndex("fileType"));
						if (type == 0)
							type = fileCursor.getInt(fileCursor.getColumnIndex("downloadType"));

						int downloaded = 0;
						if (fileCursor.getInt(fileCursor.getColumnIndex("downloaded")) != 0) {
							downloaded = fileCursor.getInt(fileCursor.getColumnIndex("downloaded"));
						}

						int status = 0;
						if (fileCursor.getInt(fileCursor.getColumnIndex("status")) != 0) {
							status = fileCursor.getInt(fileCursor.getColumnIndex("status"));
						}

						int dlId = 0;
						if (fileCursor.getInt(fileCursor.getColumnIndex("dlId")) != 0) {
							dlId = fileCursor.getInt(fileCursor.getColumnIndex("dlId"));
						}

						fileListAdapter.add(new DownloadFileItem(fileTitle, totalSize, downloaded, fileId, status, dlId, offlineId, url, fileDir, type));
					} while (fileCursor.moveToNext());
					filesListView.setAdapter(fileListAdapter);
					if (savedPosition >= 0) {
						filesListView.setSelectionFromTop(savedPosition, top);
					}
					fileListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// ///////////////////DOWNLOADS

	@Override
	public void onRemoveDownloadFile(long dlId) {
		Log.d("onRemoveDownloadFile", "onRemoveDownloadFile");
		updateDlPr();
	}

	@Override
	public void onPublishProgress(int fid, long dl_id) {
		// Progress can arrive often, so it refreshes at most once per 2 seconds, sharing
		// lastUpdateTime with the polling loop.
		if (System.currentTimeMillis() - lastUpdateTime > 2000 || lastUpdateTime == 0) {
			updateDlPr();
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onUpdateStatus(int postId) {
		Log.d("onUpdateStatus", "onUpdateStatus " + postId);
		// Status changes of other posts' downloads are ignored.
		if (postId == this.offlineId) {
			updateDlPr();
		}
	}

	@Override
	public void onPaused(long dl_id) {
		updateDlPr();
	}

	@Override
	public void onPostExecute(long dlId) {
		updateDlPr();
	}

	@Override
	public void onStartDownload(long i) {
		Log.d("onStart", "onStart");
		updateDlPr();
	}
}
