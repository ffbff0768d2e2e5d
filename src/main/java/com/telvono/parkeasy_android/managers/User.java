/*
 * Wraps one signed-in session: it keeps the session's profile and car, sends account-related POST
 * requests through ParkeasyHttpHandler, and hands out per-user API managers. Each request follows
 * the same order: build a handler with a response callback, add the auth session and form
 * parameters, then call makeRequest, with the outcome arriving later through the callback.
 * Feedback, push-token and car calls keep the outcome to themselves or a log, while promo and
 * permission calls pass it to the caller's AsyncResult. Each manager getter builds its manager
 * once and passes this User to it, so the managers share its session and context.
 */
package com.telvono.parkeasy_android.managers;

import android.content.Context;
import android.os.Build;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Car;
import com.telvono.parkeasy_android.entities.Profile;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private static final String TAG = "UserAction";


    /**
     * context
     */
	protected Context context;

    /**
     * authSession
     */
	public AuthSession authSession;

    /**
     * profile
     */
	protected Profile profile;

    /**
     * car
     */
	protected Car car;


	/**
	 * Created lazily by getP2pClientManager and then reused for this User's lifetime; the three
	 * manager fields below follow the same pattern with their own getters.
	 */
	private P2pApi.P2pClientManager p2pClientManager;

	private B2cApi.B2cClientManager b2cClientManager;

	private TicketApi.TicketManager ticketManager;

	private CreditBalanceApi.CreditBalanceManager creditBalanceManager;

	/**
	 * Reads the profile and its car from the session once, so authSession.getProfile() must not be
	 * null here, while the car itself may be null.
	 */
	public User(Context _context, AuthSession authSession) {
		context = _context;
		this.authSession = authSession;
		this.profile = authSession.getProfile();
		this.car = authSession.getProfile().getCar();
	}

	/**
	 * Returns the car reference captured at construction; a null car is only logged and is still
	 * returned to the caller.
	 */
	public Car getCar() {
		Log.d(TAG, "getCar called");
		if(car == null) {
			Log.d(TAG, "getCar null");
		}

		return car;
	}



	/**
	 * Sends trip feedback only when there is at least one comment or a rating above zero;
	 * otherwise nothing is sent. target must be non-null because its booking id is always added.
	 * Both callbacks are empty, so the caller never learns the outcome.
	 */
	public void submitFeedback(String userCode, final float rating, Reservation target, List<String> feedback) {
		String comments = "";
		if(feedback != null) {
			for(int i = 0; i < feedback.size(); i ++) {
				// Numbers the items from zero, so ["late", "dirty"] becomes " comment 0: late
				// comment 1: dirty", with a leading space.
				comments += " comment " + i + ": " + feedback.get(i);
			}
		}
		if(comments.length() > 0 || rating > 0) {
			ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.FEEDBACK, new ParkeasyHttpHandler.ParkeasyRestResponse() {
				@Override
				public void onRequestSuccess(String response) {
				}

				@Override
				public void onRequestFail(Result.Error error) {

				}
			}).requestMethod(HttpRequestHandler.HttpMethod.POST).timeout(15000);
			httpHandler.putAuthSession(authSession);
			if(userCode != null) {
				httpHandler.putParameter("id", userCode);
			}

			// A zero rating reaches this point only together with comments, and it is sent as a
			// text marker in place of a number.
			if(rating == 0) {
				httpHandler.putParameter("rating", "did not rate");
			} else {
				httpHandler.putParameter("rating", String.valueOf(rating));
			}

			if(comments.length() > 0) {
				httpHandler.putParameter("feedback", "comments: " + comments);
			} else {
				httpHandler.putParameter("feedback", "did not comment");
			}
			httpHandler.putParameter("phone_model", Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
			httpHandler.putParameter("os_type", "Android");
			httpHandler.putParameter("os_version", Build.VERSION.RELEASE);

			httpHandler.putParameter("app_version", context.getString(R.string.app_version_name));
			httpHandler.putParameter("reservation_id", target.getBookingId());
			httpHandler.makeRequest();
		}
	}

	/**
	 * Sends cancellation feedback only when the joined comments are non-empty, so a null or empty
	 * list sends nothing. The outcome is ignored.
	 */
	public void submitFeedbackForReservationCancellation(String userCode, String reservationId, List<String> feedback) {
		String comments = "";
		if(feedback != null) {
			// A single item is sent unchanged, but with several items each one gets a ", " prefix,
			// so ["price", "time"] becomes ", price, time" with a leading separator.
			if(feedback.size() == 1) {
				comments = feedback.get(0);
			} else {
				for (int i = 0; i < feedback.size(); i++) {
					comments += ", " + feedback.get(i);
				}
			}
		}
		if(comments.length() > 0) {
			ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.FEEDBACK_CANCEL_RESERVATION, new ParkeasyHttpHandler.ParkeasyRestResponse() {
				@Override
				public void onRequestSuccess(String response) {
				}

				@Override
				public void onRequestFail(Result.Error error) {

				}
			}).requestMethod(HttpRequestHandler.HttpMethod.POST).timeout(15000);
			httpHandler.putAuthSession(authSession);
			if(userCode != null) {
				httpHandler.putParameter("id", userCode);
			}

			if(comments.length() > 0) {
				httpHandler.putParameter("feedback", comments);
			} else {
				httpHandler.putParameter("feedback", "did not comment");
			}
			httpHandler.putParameter("phone_model", Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
			httpHandler.putParameter("os_type", "Android");
			httpHandler.putParameter("os_version", Build.VERSION.RELEASE);

			httpHandler.putParameter("app_version", context.getString(R.string.app_version_name));
			httpHandler.putParameter("reservation_id", reservationId);
			httpHandler.makeRequest();
		}
	}

	/**
	 * Registers the push token using the session from
	 * AuthSessionImpl.getCurrentAuthSession(context), not this User's authSession field. It sets
	 * no timeout, so the handler's default applies. The outcome is only logged.
	 */
	public void updateFcmId(String fcmId) {
		ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.UPDATE_FCM_TOKEN, new ParkeasyHttpHandler.ParkeasyRestResponse() {
			@Override
			public void onRequestSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					// Status arrives as a string and is converted by Regex.stringToBoolean; a
					// false status logs nothing.
					if(Regex.stringToBoolean(jObject.getString("Status"))) {
						Log.d(TAG, "update fcm token succeed");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "update fcm token failed: server not reachable");
				}
			}

			@Override
			public void onRequestFail(Result.Error error) {

			}
		});
		httpHandler.putParameter("fcm_id", fcmId);
		httpHandler.putAuthSession(AuthSessionImpl.getCurrentAuthSession(context));
		httpHandler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
	}



	/**
	 * Claims a promo code. It reports the raw response body to the caller on success, or the error
	 * on failure. After a success it records analytics for either a referral code or an ordinary
	 * promo code.
	 */
	public void claimPromoCode(final String code,final AsyncResult<Result<String>> postResult) {
		ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.CLAIM_PROMO_CODE, new ParkeasyHttpHandler.ParkeasyRestResponse() {
			@Override
			public void onRequestSuccess(String response) {
				// The caller is told of success before the body is parsed. A body that fails to
				// parse still counts as success for the caller, and only the analytics are
				// skipped.
				postResult.onComplete(new Result<>(true, response));
				try {
					JSONObject jObject = new JSONObject(response);
					if (jObject.getString("PromoCodeType").equals("referral")) {
						// Missing referrer fields skip only these extra parameters; the
						// ClaimedReferralCode property and the referral event below are still
						// recorded.
						try {
							String referredName = jObject.getString("ReferrerName");
							String referredParkEasyId = jObject.getString("ReferrerParkeasyId");
							MixPanel.addParameter("PromoCode", code);
							MixPanel.addParameter("RewardAmount", jObject.getString("CreditChange"));
							MixPanel.addParameter("ReferrerName", referredName);
							MixPanel.addParameter("ReferrerParkEasyId", referredParkEasyId);
							MixPanel.setPeopleProp(context, "ReferrerName", referredName);
							MixPanel.setPeopleProp(context, "ReferrerParkEasyId", referredParkEasyId);

						} catch (JSONException e) {}

						MixPanel.setPeopleProp(context, "ClaimedReferralCode", code);
						MixPanel.track(context, MixPanel.BasicEventName.CLAIMED_REFERRAL);
					} else {
						MixPanel.addParameter("PromoCode", code);
						MixPanel.addParameter("RewardAmount", jObject.getString("CreditChange"));
						MixPanel.track(context, MixPanel.BasicEventName.CLAIMED_PROMO);
					}
				} catch (JSONException e) {}
			}

			@Override
			public void onRequestFail(Result.Error error) {
				postResult.onComplete(new Result<String>(error));
			}
		}).requestMethod(HttpRequestHandler.HttpMethod.POST).timeout(15000);
		httpHandler.putAuthSession(this.authSession);
		httpHandler.putParameter("promo_code", code);
		httpHandler.makeRequest();
	}

	/**
	 * Sends the permission as "true" or "false". On success it passes the server's Message field
	 * to the caller, and on failure it passes the request error.
	 */
	public void changeCellularCallPermission(boolean permission, final AsyncResult<Result<String>> postResult) {
		ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.UPDATE_GSM_PERMISSION, new ParkeasyHttpHandler.ParkeasyRestResponse() {
			@Override
			public void onRequestSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					postResult.onComplete(new Result<>(true, jObject.getString("Message")));
				} catch (JSONException e) {
					// A success response without a readable Message is turned into a failed Result
					// with a fixed text.
					postResult.onComplete(new Result<String>(false, "Unexpected error. "));
				}
			}

			@Override
			public void onRequestFail(Result.Error error) {
				Result<String> result = new Result<>(error);
				postResult.onComplete(result);
			}
		});
		httpHandler.putAuthSession(authSession);
		httpHandler.putParameter("gsm_permission", String.valueOf(permission));
		httpHandler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
	}

	/**
	 * Posts the given car together with the given session. The result is only logged, and failures
	 * other than a time-out are dropped.
	 */
	private void updateCarDetailToServer(final AuthSession authSession, final Car car) {
		ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.UPDATE_CAR_DETAIL, new ParkeasyHttpHandler.ParkeasyRestResponse() {
			@Override
			public void onRequestSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					if (Regex.stringToBoolean(jObject.getString("Status"))) {
						Log.d(TAG, "update car info success");
					} else {
						Log.d(TAG, "update car info fail: " + jObject.getString("Message"));
					}
				} catch (JSONException e) {
					Log.d(TAG, "update car info fail: server unreachable");
				}
			}

			@Override
			public void onRequestFail(Result.Error error) {
				if (ErrorCode.ErrorCause.TIME_OUT.isEqual(error.getErrorCode())) {
					// Retries by calling itself with the same arguments, so the request is sent
					// again for as long as each attempt times out.
					updateCarDetailToServer(authSession, car);
				}
			}
		});
		httpHandler.putAuthSession(authSession);
		httpHandler.putCar(car);
		httpHandler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
	}

	public P2pApi.P2pClientManager getP2pClientManager() {
		if (p2pClientManager == null) {
			// Checks again inside the lock so that two threads racing past the first check do not
			// both construct a manager. The lock is the implementation class object, so every User
			// instance shares it.
			synchronized (P2pApi.P2pClientManagerImpl.class) {
				if (p2pClientManager == null) {
					p2pClientManager = new P2pApi.P2pClientManagerImpl(this);
				}
			}
		}

		return p2pClientManager;
	}

	public B2cApi.B2cClientManager getB2cClientManager() {
		if (b2cClientManager == null) {
			// Same lazy creation as getP2pClientManager, locked on B2cClientManagerImpl.class.
			synchronized (B2cApi.B2cClientManagerImpl.class) {
				if (b2cClientManager == null) {
					b2cClientManager = new B2cApi.B2cClientManagerImpl(this);
				}
			}
		}

		return b2cClientManager;
	}

	public TicketApi.TicketManager getTicketManager() {
		if (ticketManager == null) {
			// Same lazy creation, locked on TicketManagerImpl.class.
			synchronized (TicketApi.TicketManagerImpl.class) {
				if (ticketManager == null) {
					ticketManager = new TicketApi.TicketManagerImpl(this);
				}
			}
		}

		return ticketManager;
	}

	public CreditBalanceApi.CreditBalanceManager getCreditBalanceManager() {
		if (creditBalanceManager == null) {
			// Same lazy creation, locked on CreditBalanceManagerImpl.class.
			synchronized (CreditBalanceApi.CreditBalanceManagerImpl.class) {
				if (creditBalanceManager == null) {
					creditBalanceManager = new CreditBalanceApi.CreditBalanceManagerImpl(this);
				}
			}
		}

		return creditBalanceManager;
	}

}
