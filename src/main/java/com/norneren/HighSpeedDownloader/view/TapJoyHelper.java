/*
 * Wraps the Tapjoy offer and point calls behind progress spinners, toast-like dialogs and a
 * point-balance alert. The constructor connects to Tapjoy only when is_pro is false, and registers
 * one shared TapJoyListener for video and earned-point events. init must supply an Activity before
 * any UI appears, because every dialog path first checks _context and silently skips when it is
 * null. A balance request runs from getTapPoints through the listener to _pointResult, which
 * retries on failure and otherwise posts _showPoint to the Handler. Spend requests report back
 * through a toast and then the caller's listener.
 */
package com.norneren.HighSpeedDownloader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.norneren.HighSpeedDownloader.R;
import com.norneren.HighSpeedDownloader.event.TapjoySpendPointsListener;
import com.norneren.debug.DLog;

public class TapJoyHelper {
	private Context _context;
	private Handler _handler;
	private ProgressDialog _progressDialog;
	/**
	 * True while a fetched balance is waiting to be shown; _showPoint clears it only after the
	 * alert is built, so if _context was null the next getTapPoints reuses _point without a new
	 * request.
	 */
	private boolean _show_point;
	private int _point;
	/**
	 * Failures seen so far for the current balance request; reset to 0 on success and after the
	 * failure toast.
	 */
	private int _trycount_getPoint;
	private final int TRYCOUNT_GETPOINT = 2;
	private boolean _is_showOffers, _isGetTapJoyPoint;

	/**
	 * new Handler() binds to the constructing thread's Looper, so every _handler.post below runs
	 * on that thread.
	 */
	public TapJoyHelper(Application context, boolean is_pro) {
		_handler = new Handler();
		if (!is_pro) {
			TapjoyLog.enableLogging(true);
			TapjoyConnect.requestTapjoyConnect(
					context.getApplicationContext(),
					"YOUR_TAPJOY_APP_ID",
					"YOUR_TAPJOY_SECRET_KEY");
			TapjoyConnect.getTapjoyConnectInstance().initVideoAd(_tap_joy_listener);
			TapjoyConnect.getTapjoyConnectInstance()
				.setEarnedPointsNotifier(_tap_joy_listener);
		}
	}

	/**
	 * Must be called before any dialog can show; destory sets it back to null.
	 */
	public void init(Activity context) {
		_context = null;
		_context = context;	
	}
	
	/**
	 * True while the offer wall was opened or a balance alert is still pending.
	 */
	public boolean isShowOffers(){ return _is_showOffers || _show_point; }
	
	public void getTapPoints(TapjoyNotifier listener){ 
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(listener); 
	}

	private TapJoyListener _tap_joy_listener = new TapJoyListener();

	/**
	 * Shows msg as HTML in an undismissable dialog and closes it after time seconds; nothing
	 * happens without a context.
	 */
	public void toastShow(final String msg, final float time) {
		if (_context != null) {
			final Dialog dialog = new Dialog(_context, R.style.DialogTheme);
			dialog.setContentView(R.layout.toast);
			dialog.setCancelable(false);
			TextView toast_txt = (TextView) dialog.findViewById(R.id.toast_txt);
			toast_txt.setText(Html.fromHtml(msg));
			dialog.show();

			new AsyncTask<Integer, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Integer... ARGS) {
					try {
						// Seconds become milliseconds, e.g. 1.5f rounds to 1500.
						Thread.sleep(Math.round(1000f * time));
					} catch (Exception e) {
						DLog.e(e);
					}
					return 0;
				}

				@Override
				protected void onPostExecute(Integer result) {
					// onPostExecute runs on the UI thread, where dismissing the dialog is allowed.
					dialog.dismiss();
				}
			}.execute();
		}
	}
	
	/**
	 * Shows the spinner, asks Tapjoy to spend amount, then hides it and shows a success or failure
	 * toast.
	 */
	public void spendTapPoints(int amount, final TapjoySpendPointsListener listener){
		showProgress();
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(amount, 
				new TapjoySpendPointsNotifier() {
					
					@Override
					public void getSpendPointsResponseFailed(String error) {
						DLog.e("getSpendPointsResponseFailed = " + error);
						
						_handler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								if (_context != null)
									toastShow(_context.getString(R.string.tapjoy_point_spended_failed), 1f);
							}
						});
					}
					
					@Override
					public void getSpendPointsResponse(final String currencyName,
							final int pointTotal) {
						DLog.d("getSpendPointsResponse " + currencyName + " , " + pointTotal);
						
						_handler.post(new Runnable() {
							@Override
							public void run() {
								hideProgress();
								if (_context != null)
									toastShow(String.format(
											_context.getString(R.string.tapjoy_point_spended), 
											pointTotal), 1.5f);
							}
						});
						
						// 1600 ms outlasts the 1.5 s success toast, so the caller's listener is
						// reached only after that toast has had time to close.
						try{
							Thread.sleep(1600);
						}catch(Exception e){
							DLog.e(e);
						}
						_handler.post(new Runnable() {
							@Override
							public void run() {
								listener.getSpendPointsResponse(currencyName, pointTotal);
							}
						});
					}
				});
	}

	/**
	 * With a pending balance it shows the cached value at once; otherwise it clears the offers
	 * flag and starts a fresh request handled by _tap_joy_listener.
	 */
	public void getTapPoints() {
		if (_show_point)
			_showPoint(_point);
		else {
			_is_showOffers = false;
			showProgress();
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(_tap_joy_listener);
		}
	}

	class TapJoyListener implements TapjoyNotifier, TapjoyEarnedPointsNotifier,
			TapjoyVideoNotifier {
		
		@Override
		public void getUpdatePoints(String currencyName, int pointTotal) {
			DLog.d("currencyName: " + currencyName + " , pointTotal: "
					+ pointTotal);
			// The balance is cached so a later getTapPoints can show it again without asking
			// Tapjoy.
			_point = pointTotal;
			_pointResult(_point);
		}

		@Override
		public void getUpdatePointsFailed(String error) {
			DLog.d("getTapPoints error: " + error);
			// -1 marks failure; _pointResult treats any negative value as a failed request.
			_pointResult(-1);
		}

		@Override
		public void earnedTapPoints(int amount) {
			DLog.d("earnedTapPoints amount: " + amount);
		}

		// video listeners

		@Override
		public void videoReady() {
			DLog.d("VIDEO READY");
		}

		@Override
		public void videoComplete() {
			DLog.d("VIDEO COMPLETE");
		}

		@Override
		public void videoError(int statusCode) {
			DLog.d("VIDEO ERROR: " + statusCode);
			switch (statusCode) {
			case 1:
				DLog.d("VIDEO ERROR: No SD card or external media storage mounted on device");
				break;
			case 2:
				DLog.d("VIDEO ERROR: Network error on init videos");
				break;
			case 3:
				DLog.d("VIDEO ERROR: Error playing video");
				break;
			}
		}
	}
	
	public void showProgress() {
		if (_context != null) {
			// A new spinner is made only when none exists or the old one is hidden, so repeated
			// calls never stack two dialogs.
			if (_progressDialog == null
					|| (_progressDialog != null && !_progressDialog
							.isShowing())) {
				_progressDialog = new ProgressDialog(_context);
				_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_progressDialog.setMessage(_context
						.getString(R.string.progress_msg));
				_progressDialog.setCancelable(false);
				_progressDialog.show();
			}
		}
	}

	public void hideProgress() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			// Clearing the reference makes the next showProgress build a fresh dialog.
			_progressDialog = null;
		}
	}

	/**
	 * Marks the offer wall as shown before opening it, so isShowOffers reports true.
	 */
	public void showOffers() {
		_is_showOffers = true;
		showProgress();
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	/**
	 * Sets the pending flag first, so a negative point or a missing context leaves it set for the
	 * next getTapPoints.
	 */
	private void _showPoint(final int point) {
		_show_point = true;
		hideProgress();		
		if (point >= 0 && _context != null) {
			new AlertDialog.Builder(_context)
					.setTitle(R.string.get_offers)
					.setMessage(
							String.format(
									_context.getString(R.string.get_offers_msg),
									point))
					.setPositiveButton(_context.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			
			_show_point = false;
		}
	}

	/**
	 * Negative points trigger a 1 s wait and then a retry or, after enough retries, a failure
	 * toast; any other value resets the count and shows the balance.
	 */
	private void _pointResult(final int point) {
		if (point < 0) {
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {
				DLog.e(ex);
			}
			
			// The first failure leaves the count at 0, and retries go on while it is 2 or less. So
			// there are up to three retries, each 1 s after a failure, before the failure toast
			// shows. The count then resets, as it does on success, so the next request starts
			// fresh.
			if (_trycount_getPoint > TRYCOUNT_GETPOINT) {
				_handler.post(new Runnable() {
					@Override
					public void run() {						
						hideProgress();
						if (_context != null)
							toastShow(_context.getString(R.string.tapjoy_get_point_failed), 1.0f);
					}
				});
				_trycount_getPoint = 0;
			} else {
				DLog.d("retry getTapPoints");
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints(_tap_joy_listener);
				_trycount_getPoint++;
			}
		} else {
			_trycount_getPoint = 0;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_showPoint(point);
				}
			});
		}
	}
	
	/**
	 * After this, posted callbacks still hide the spinner but skip every toast and alert, because
	 * they all test _context.
	 */
	public void destory(){
		_context = null;
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}
}
