/*
 * Runs the screen shown before starting, joining or reconnecting a meeting's audio, where the user
 * picks how to connect: the server calls the user's phone, the user dials in to a chosen number,
 * the user has already dialed and connects now, or VoIP. setupLayout rebuilds the screen from the
 * launching intent, the last validation response, location checks and user settings, and it runs
 * again after each toggle, permission result or location callback. The click listeners check the
 * chosen numbers and then hand off to one of several goTo methods. Each goTo method retargets
 * m_startingIntent, the launching intent, to the next screen and adds routing extras, so every
 * earlier extra is forwarded, and then finishes this activity. The fields m_currPhone, the dial-in
 * strings, m_verSource, m_voipConnectActive and the call-me flags carry state between setupLayout,
 * the listeners and onActivityResult.
 */
package com.rendavo.android.mobileassistant;

import java.util.Arrays;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.LocationUtil;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.CountryUtils;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.List;

/**
 * Targets API 23 because it calls checkSelfPermission, requestPermissions and
 * shouldShowRequestPermissionRationale directly, with no version checks around them.
 */
@TargetApi(23)
public class StartJoinMeetingActivity extends PassProtectedActivity {
	private static final String DEFAULT_LABEL = "Default";

	public static final String SECONDARY_PAC_CODE =
			"com.rendavo.android.mobileassistant.secondary_pac_code";
	public static final String SECURITY_CODE =
            "com.rendavo.android.mobileassistant.security_code";
	public static final String PAC_CODE =
            "com.rendavo.android.mobileassistant.pac_code";
	/**
	 * The security and PAC routes fill IS_DIAL_OUT, IS_DIAL_IN and IS_WEB_ONLY from their webonly,
	 * callMeNew and already arguments, in that order.
	 */
	public static final String IS_DIAL_OUT =
			"com.rendavo.android.mobileassistant.dialout";
	public static final String IS_DIAL_IN =
			"com.rendavo.android.mobileassistant.dialin";
	public static final String IS_WEB_ONLY =
			"com.rendavo.android.mobileassistant.webonly";
	/**
	 * The server routes set this false or true. The dial-out and dial-in routes set it true after
	 * they store a phone through UtilityManager.setPhoneToPass.
	 */
	public static final String HAS_PHONE_TO_PASS_EXTRA =
			"com.rendavo.android.mobileassistant.has_phone_to_pass";
	public static final String IS_VOIP_CONNECT_EXTRA =
			"com.rendavo.android.mobileassistant.is_voip_connect";
	/**
	 * Every goTo route sets this true only when m_verSource is Reconnect.
	 */
	public static final String IS_AUDIO_ONLY_RECONNECTION =
			"com.rendavo.android.mobileassistant.is_audio_only_reconnection";
	/**
	 * setupLayout reads this. When it is true, the screen shows the dial-in layout and the country
	 * restriction text, whatever the call-me settings are.
	 */
	public static final String SHOW_CALL_ME_UNAVAILABLE =
			"com.rendavo.android.mobileassistant.show_call_me_unavailable";
	/**
	 * When this is true, local call-me is forced off, and a launch without a call-me token hides
	 * VoIP with the no-token message.
	 */
	public static final String IS_FROM_DIALOG =
			"com.rendavo.android.mobileassistant.from_dialog";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The runtime
	 * permission requests use 4 for the microphone and 5 for phone access, and
	 * onRequestPermissionsResult handles those.
	 */
	protected static final int REQUEST_PRIMARY_DIAL_IN_NUMBER = 1000,
			REQUEST_DIAL_OUT_NUMBER = 1001,
			REQUEST_USER_INFO = 1002;

	private static final String className =
			"StartJoinMeetingActivity";
	/**
	 * Tags passed to Logger for the country code checks in setPhoneValues.
	 */
	private static final String[] DEBUG_TAGS = {className, "mm.startjoin.debug", "mm.debug"};
	/**
	 * Resolved once when the class is initialized, through AppClass.getContext(), so that context
	 * must exist before this class is first loaded. It is the caption shown when a phone has no
	 * label.
	 */
	private static final String EMPTY_NUMBER =
			AppClass.getContext().getResources().getString(R.string.txtNone);

	private Button m_btMeetingAction, m_btConnectNowAction;
	private TextView m_tvSubhead, m_tvTip, m_tvPhoneCaption, m_tvPhone, m_tvDialInPhone,
			m_tvAlert, m_tv_voipTip, m_tvTones, m_tvredBubble;
	/**
	 * Holds the most recent microphone, phone-permission or unique-code dialog that was built.
	 */
	private AlertDialog m_alert = null;
	private RelativeLayout m_containerNumber, m_containerAlreadyDialed, m_containerUseVoip;
	private CheckBox m_cbAlreadyDialed, m_cbUseVoip;
	private ScrollView m_scroller;
	/**
	 * Recomputed on every setupLayout call from the name of the account that matches the validated
	 * conference code. The meeting action listener reads it to decide whether to show the
	 * unique-code dialog first.
	 */
	private boolean isUniqueCodeMeeting = false;

	//normal mode
	private List<View> m_goToConnectList;

	//connect now mode
	private List<View> m_goToNormalList;

	/**
	 * The connect-now button checks which entry screens the last validation response asks for,
	 * then routes with this priority: unique-code dialog, PAC selection (StartMeeting only),
	 * security code, then connect now or VoIP. The response is read fresh on every click.
	 */
	private View.OnClickListener m_connectNowListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ValidationManagerResponse validationResponse =
					ValidationManager.getInstance().getLastValidationResponse();
			// Both values are used only by their sign: a value above zero means the matching entry
			// screen must come before connecting.
			long billRefId = validationResponse.getSecurityEnabled();
			long pacId = validationResponse.getPhonePacEnabled();
			boolean showPhonePac2EntryScreen =
					validationResponse.getPhonePac2Enabled() > 0 ? true : false;
			boolean showSecurityScreen =
					billRefId > 0 ? true : false;
			boolean showPhonePacEntryScreen =
					pacId > 0 ? true : false;

			// webonly and callMeNew are always opposites. For example, with a token but local
			// call-me off, webonly is true and callMeNew is false.
			boolean webonly = !m_callMeWithToken || !m_callMeLocal;

			boolean callMeNew = m_callMeWithToken && m_callMeLocal;
			boolean already = m_cbAlreadyDialed.isChecked();
			String conferenceCode = validationResponse.getConfCode();

			RendavoAccount account = AccountManager.getInstance().
					getAccountMatching(conferenceCode);

			// This check uses the account's own unique-code flag, while setupLayout sets
			// isUniqueCodeMeeting from the account name.
			if (account != null && account.getIsUniqueCode()) {
				showDynamicCodeAlert(
						pacId,
						showPhonePac2EntryScreen,
						showSecurityScreen,
						webonly,
						callMeNew,
						already,
						billRefId);
			} else if (m_verSource == AccountVerificationActivity.VerificationSource.StartMeeting &&
					showPhonePacEntryScreen) {
				goToPacCodeSelectionScreen(showPhonePac2EntryScreen, showSecurityScreen, webonly,
						callMeNew, already);
			} else if (showSecurityScreen) {
				goToSecurityCodeEntryScreen(webonly, callMeNew, already);
			} else {
				goToServerConnectNowScreen();
			}
		}
	};
	/**
	 * Clicks land on the whole row, so the checkbox state is flipped here by hand. Unchecking
	 * returns to normal mode and shows the VoIP row again. Checking enters connect-now mode: the
	 * VoIP row and its tip are hidden, and the connect-now button and filler are shown.
	 */
	private View.OnClickListener m_checkBoxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (m_cbAlreadyDialed.isChecked()) {
				m_cbAlreadyDialed.setChecked(false);
				m_containerUseVoip.setVisibility(View.VISIBLE);

				for (View v_go : m_goToNormalList) {
					v_go.setVisibility(View.GONE);
				}
				for (View v_go : m_goToConnectList) {
					v_go.setVisibility(View.VISIBLE);
				}
			} else {
				m_cbAlreadyDialed.setChecked(true);
				m_containerUseVoip.setVisibility(View.GONE);
				m_tv_voipTip.setVisibility(View.GONE);

				for (View v_go : m_goToConnectList) {
					v_go.setVisibility(View.GONE);
				}
				for (View v_go : m_goToNormalList) {
					v_go.setVisibility(View.VISIBLE);
				}
			}

			// Runs after the toggle because setupLayout reads the new checkbox state. It hides the
			// VoIP row while already-dialed is checked and decides whether the DTMF tones warning
			// shows.
			setupLayout();
		}
	};

	/**
	 * True only while the VoIP checkbox is checked. The routes forward it as
	 * IS_VOIP_CONNECT_EXTRA, and goToServerConnectNowScreen uses it to pick the VoIP screen
	 * instead of connect now.
	 */
	private boolean m_voipConnectActive = false;
	/**
	 * VoIP needs RECORD_AUDIO. Without that permission, the click does not toggle anything: it
	 * asks for the permission, through a rationale dialog if the system suggests one, and a grant
	 * under code 4 clicks this row again, which then does the toggle.
	 */
	private View.OnClickListener m_checkBoxListenerVoip = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(StartJoinMeetingActivity.this);
					builder.setMessage(String.format(getString(R.string.microphonePermission), getString(R.string.app_name)))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.BTNallow), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4);
									dialog.dismiss();
								}
							})
							.setNegativeButton(getString(R.string.BTNdeny),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Denying at the rationale only has an effect if VoIP
											// is currently on: VoIP is switched off and the screen
											// goes back to normal mode.
											if (m_cbUseVoip.isChecked()) {
												m_voipConnectActive = false;
												m_cbUseVoip.setChecked(false);
												m_containerAlreadyDialed.setVisibility(View.VISIBLE);

												for (View v_go : m_goToNormalList) {
													v_go.setVisibility(View.GONE);
												}
												for (View v_go : m_goToConnectList) {
													v_go.setVisibility(View.VISIBLE);
												}
											}
										}
									});
					m_alert = builder.create();
					m_alert.show();
				} else {
					requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
							4);
				}

			} else {
				// With the permission held, each click flips VoIP. Turning it on hides the
				// already-dialed row and enters connect-now mode, and turning it off reverses
				// both.
				if (m_cbUseVoip.isChecked()) {
					m_voipConnectActive = false;
					m_cbUseVoip.setChecked(false);
					m_containerAlreadyDialed.setVisibility(View.VISIBLE);

					for (View v_go : m_goToNormalList) {
						v_go.setVisibility(View.GONE);
					}
					for (View v_go : m_goToConnectList) {
						v_go.setVisibility(View.VISIBLE);
					}
				} else {
					m_voipConnectActive = true;
					m_cbUseVoip.setChecked(true);
					m_containerAlreadyDialed.setVisibility(View.GONE);

					for (View v_go : m_goToConnectList) {
						v_go.setVisibility(View.GONE);
					}
					for (View v_go : m_goToNormalList) {
						v_go.setVisibility(View.VISIBLE);
					}
				}

				// Runs only when the toggle happened, so the tones warning reflects the VoIP
				// checkbox.
				setupLayout();
			}
		}
	};

	/**
	 * Opens the dial-in number picker for the current conference code and verification source.
	 * onActivityResult applies the result under REQUEST_PRIMARY_DIAL_IN_NUMBER. Dialogs also call
	 * this with a null view, which it ignores.
	 */
	private View.OnClickListener m_DialInNumberListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String conferenceCode = getConfCodeForDialinList();

			Intent dialinNumbersIntent = new Intent(StartJoinMeetingActivity.this,
					DialInNumbersSelectionActivity.class);

			dialinNumbersIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumber" +
					"headline", getString(R.string.DialInNumber));
			dialinNumbersIntent.putExtra("com.rendavo.android.mobileassistant.confcode",
					conferenceCode);
			dialinNumbersIntent.putExtra("com.rendavo.android.mobileassistant.verification" +
					"source", m_verSource.ordinal());
			startActivityForResult(dialinNumbersIntent, REQUEST_PRIMARY_DIAL_IN_NUMBER);
		}
	};

	/**
	 * setPhoneValues sets this false when none of the user's phones has a country code valid for
	 * the conference and the validation request did not fail. It is set back to true only when
	 * that request failed. While it is false, setupLayout switches to the dial-in layout and shows
	 * the country restriction text.
	 */
	private boolean isCallMeCountryInvalid = true;

	/**
	 * Opens the dial-out phone editor with the conference code and the current call-me phone
	 * label. The edited phone comes back under REQUEST_DIAL_OUT_NUMBER.
	 */
	private View.OnClickListener m_DialOutNumberListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent dialoutnumberintent = new Intent(StartJoinMeetingActivity.this,
					DialOutNumberActivity.class);

			dialoutnumberintent.putExtra("com.rendavo.android.mobileassistant.dialoutnumberconference" +
					"code", getConfCodeForDialinList());
			dialoutnumberintent.putExtra("com.rendavo.android.mobileassistant.dialoutnumberlabel",
					m_currPhone.getLabel());
			startActivityForResult(dialoutnumberintent, REQUEST_DIAL_OUT_NUMBER);
		}
	};

	/**
	 * Handles the start, join or reconnect button in three cases. If call-me is active but the
	 * phone is unusable, the user is asked to fix it. If call-me is active or a dial-in number
	 * exists, the flow is routed. Otherwise the user is asked to pick a dial-in number.
	 */
	private View.OnClickListener m_meetingActionListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Log.i("DEBUG", "call me local is: " + m_callMeLocal);
					Log.i("DEBUG", "call me with token is: " + m_callMeWithToken);

					// A call-me phone counts as unusable when it is null, not a valid number, or
					// five characters or fewer. For example, a number "12345" has length 5 and is
					// rejected.
					if ((m_callMeWithToken && m_callMeLocal && (m_currPhone == null ||
							!m_currPhone.isValidNumber() || m_currPhone.getNumber().length() <= 5))) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								StartJoinMeetingActivity.this);

						builder.setMessage(getString(R.string.validDialoutError));
						builder.setPositiveButton(getString(R.string.BTNok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// OK goes straight to the dial-out phone editor.
										m_DialOutNumberListener.onClick(null);
									}
								}
						);
						builder.setNegativeButton(getString(R.string.BTNCancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										//set the extra saying we are wanting to reset the user to source
										m_startingIntent.setClass(StartJoinMeetingActivity.this,
												StartJoinMeetingActivity.class);
										m_startingIntent.putExtra("com.rendavo.android.mobileassistant.verification" +
												"tokenresult", false);
										startActivity(m_startingIntent);
										dialog.dismiss();
									}
								}

						);
						builder.show();
					} else if ((m_callMeWithToken && m_callMeLocal) ||
							(m_dialInPhoneStr != null && m_dialInPhoneStr.length() > 0)) {

						// The prompt branch needs a source other than Reconnect plus the
						// MeetingControl conditions. A Reconnect always goes to the direct routing
						// in the else branch below.
						if (m_verSource != AccountVerificationActivity.VerificationSource.Reconnect
								&& MeetingControl.getInstance().hasActiveMeeting() &&
								MeetingControl.getInstance().checkValidConference() &&
								MeetingControl.getInstance().getParticipantManager().
								getWaitingRoom().getMembers().size() < 0) {
							//Do a popup box
							AlertDialog.Builder builder = new AlertDialog.Builder(
									StartJoinMeetingActivity.this);
							builder.setMessage(getString(R.string.activeMeetingWarning));
							builder.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Yes drops the current connection first, then routes
											// exactly like the direct path.
											MeetingControl.getInstance().disconnectSelf();

											ValidationManagerResponse validationResponse =
													ValidationManager.getInstance().getLastValidationResponse();

											long billRefId = validationResponse.getSecurityEnabled();
											long pacId = validationResponse.getPhonePacEnabled();
											boolean showPhonePac2EntryScreen =
													validationResponse.getPhonePac2Enabled() > 0 ? true : false;
											boolean showSecurityScreen =
													billRefId > 0 ? true : false;
											boolean showPhonePacEntryScreen =
													pacId > 0 ? true : false;
											boolean webonly = !m_callMeWithToken || !m_callMeLocal;

											boolean callMeNew = m_callMeWithToken && m_callMeLocal;
											boolean already = m_cbAlreadyDialed.isChecked();

											// The call-me routes pass (true, false, false), which
											// the goTo methods turn into IS_DIAL_OUT true and pass
											// m_currPhone along. The dial-in routes pass (false,
											// true, false), which pass a phone built from the
											// dial-in label and number.
											if (m_callMeWithToken && m_callMeLocal) {
												LoggerUtils.logStartJoinPhoneInfo(
														true,
														false,
														false,
														getConfCodeForDialinList(),
														m_verSource,
														null);

												if (isUniqueCodeMeeting) {
													showDynamicCodeAlert(
															pacId,
															showPhonePac2EntryScreen,
															showSecurityScreen,
															webonly,
															callMeNew,
															already,
															billRefId);
												} else if (m_verSource == AccountVerificationActivity.VerificationSource.StartMeeting &&
														showPhonePacEntryScreen) {
													goToPacCodeSelectionScreen(showPhonePac2EntryScreen, showSecurityScreen, true,
															false, false);
												} else if (showSecurityScreen) {
													goToSecurityCodeEntryScreen(true, false, false);
												} else {
													goToServerDialOutScreen();
												}
											} else {
												LoggerUtils.logStartJoinPhoneInfo(
														false,
														false,
														false,
														getConfCodeForDialinList(),
														m_verSource,
														m_dialInPhoneStr);

												if (isUniqueCodeMeeting) {
													showDynamicCodeAlert(
															pacId,
															showPhonePac2EntryScreen,
															showSecurityScreen,
															webonly,
															callMeNew,
															already,
															billRefId);
												} else if (m_verSource == AccountVerificationActivity.VerificationSource.StartMeeting &&
														showPhonePacEntryScreen) {
													goToPacCodeSelectionScreen(showPhonePac2EntryScreen, showSecurityScreen, false,
															true, false);
												} else if (showSecurityScreen) {
													goToSecurityCodeEntryScreen(false, true, false);
												} else {
													goToServerDialInScreen();
												}

												LoggerUtils.logStartJoinPhoneInfo(true,
														false, false, getConfCodeForDialinList(), m_verSource, null);
												goToServerDialOutScreen();
											}
										}
									});

							// No keeps the current meeting and opens meeting control, which
							// finishes this screen.
							builder.setNegativeButton(getString(R.string.txtNo),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//go to meeting control
											goToMeetingControl();
											dialog.dismiss();


										}
									}

							);
							builder.show();
						} else {

							// Direct routing, with the same priority as the connect-now button:
							// unique-code dialog, PAC selection for StartMeeting, security code
							// entry, then the server dial-out or dial-in screen.
							ValidationManagerResponse validationResponse =
									ValidationManager.getInstance().getLastValidationResponse();

							long billRefId = validationResponse.getSecurityEnabled();
							long pacId = validationResponse.getPhonePacEnabled();
							boolean showPhonePac2EntryScreen =
									validationResponse.getPhonePac2Enabled() > 0 ? true : false;
							boolean showSecurityScreen =
									billRefId > 0 ? true : false;
							boolean showPhonePacEntryScreen =
									pacId > 0 ? true : false;
							boolean webonly = !m_callMeWithToken || !m_callMeLocal;

							boolean callMeNew = m_callMeWithToken && m_callMeLocal;
							boolean already = m_cbAlreadyDialed.isChecked();

							if (m_callMeWithToken && m_callMeLocal) {
								LoggerUtils.logStartJoinPhoneInfo(true, false, false, getConfCodeForDialinList(),
										m_verSource, m_dialInPhoneStr);

								if (isUniqueCodeMeeting) {
									showDynamicCodeAlert(
											pacId,
											showPhonePac2EntryScreen,
											showSecurityScreen,
											webonly,
											callMeNew,
											already,
											billRefId);
								} else if (m_verSource == AccountVerificationActivity.VerificationSource.StartMeeting &&
										showPhonePacEntryScreen) {
									goToPacCodeSelectionScreen(showPhonePac2EntryScreen, showSecurityScreen, true,
											false, false);
								} else if (showSecurityScreen) {
									goToSecurityCodeEntryScreen(true, false, false);
								} else {
									goToServerDialOutScreen();
								}
							} else { //not valid dialout so don't put on a null
								LoggerUtils.logStartJoinPhoneInfo(false, false, false,
										getConfCodeForDialinList(), m_verSource, m_dialInPhoneStr);

								if (isUniqueCodeMeeting) {
									showDynamicCodeAlert(
											pacId,
											showPhonePac2EntryScreen,
											showSecurityScreen,
											webonly,
											callMeNew,
											already,
											billRefId);
								} else if (m_verSource == AccountVerificationActivity.VerificationSource.StartMeeting &&
										showPhonePacEntryScreen) {
									goToPacCodeSelectionScreen(showPhonePac2EntryScreen, showSecurityScreen, false,
											true, false);
								} else if (showSecurityScreen) {
									goToSecurityCodeEntryScreen(false, true, false);
								} else {
									goToServerDialInScreen();
								}
							}
						}
					} else {
						// Neither call-me nor a dial-in number is available. OK opens the dial-in
						// picker, and Cancel just closes the dialog.
						AlertDialog.Builder builder;

						builder = new AlertDialog.Builder(StartJoinMeetingActivity.this);
						builder.setMessage(getString(R.string.validDialinError));

						builder.setPositiveButton(getString(R.string.BTNok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										m_DialInNumberListener.onClick(null);
									}
								}
						);

						builder.setNegativeButton(getString(R.string.BTNCancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}
						);
						builder.show();
					}
				}
			};

	/**
	 * Taken from the "instanceid" extra on each setupLayout call, with -1 when it is absent. It
	 * builds Meeting lookups and is forwarded on every route.
	 */
	private int m_instanceID = -1;
	/**
	 * Updated only when the intent carries an in-range ordinal. Otherwise the last value is kept,
	 * starting at StartMeeting.
	 */
	private VerificationSource m_verSource = VerificationSource.StartMeeting;
	/**
	 * Filled by setDialInValues or the dial-in picker. While m_dialInPhoneStr is empty, the
	 * meeting action treats the dial-in number as missing.
	 */
	private String m_dialInPhoneStr = new String(), m_dialInLabelStr = new String();
	/**
	 * The call-me phone. It starts as an empty Phone and is only changed through its setters, so
	 * later edits never touch the UserManager phone it was copied from.
	 */
	private Phone m_currPhone = new Phone();

	/**
	 * Set in onActivityResult, which runs before onResume, so that the next onResume skips
	 * setupLayout once. Otherwise the rebuild would replace a just-picked dial-in number with the
	 * account default.
	 */
	private boolean m_fromResult = false;
	/**
	 * Replaced by getIntent() in setupLayout. The goTo methods retarget this same object, so every
	 * extra of the launching intent (profile, history, billing reference ids) reaches the next
	 * screen.
	 */
	private Intent m_startingIntent = new Intent();

	/**
	 * From the "tokenresult" extra. Call-me is offered only when this and m_callMeLocal are both
	 * true and the launch was not from a dialog.
	 */
	private boolean m_callMeWithToken = false;
	private boolean m_callMeLocal = false;

	/**
	 * Holds a LocationUtil.EVerificationResult ordinal. setupLayout reloads it from the intent,
	 * where -1 means no result yet and starts a location check.
	 */
	private int m_voipAllowed = -LocationUtil.EVerificationResult.LU_noLocation.ordinal();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_join_meeting);
		switchBackground();

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().hide();

		m_tvSubhead = (TextView) findViewById(R.id.label_meeting_subhead);
		m_tvTip = (TextView) findViewById(R.id.label_meeting_tip);
		m_tvPhoneCaption = (TextView) findViewById(R.id.label_left);
		m_tvPhone = (TextView) findViewById(R.id.label_right_up);
		m_tvDialInPhone = (TextView) findViewById(R.id.label_right_down);
		m_containerNumber = (RelativeLayout) findViewById(R.id.layout_dialin_number);
		m_tvAlert = (TextView) findViewById(R.id.label_account_success_alert);
		m_tv_voipTip = (TextView) findViewById(R.id.label_voip_tip);
		m_tvTones = (TextView) findViewById(R.id.label_dtmf_warning);
		// The DTMF warning and red bubble texts are format strings filled with the app name.
		m_tvTones.setText(String.format(getString(R.string.dtmfAlert), getString(R.string.app_name)));
		m_tvredBubble = (TextView) findViewById(R.id.label_red_bubble);
		m_tvredBubble.setText(String.format(getString(R.string.meetingRedBubbleText), getString(R.string.app_name)));

		m_btConnectNowAction = (Button) findViewById(R.id.button_meeting_connect_now);
		m_btConnectNowAction.setOnClickListener(m_connectNowListener);

		m_containerAlreadyDialed = (RelativeLayout) findViewById(R.id.layout_already_dialed);
		// The listener sits on the row container, not the checkbox, so m_checkBoxListener sets the
		// checkbox state itself.
		m_containerAlreadyDialed.setOnClickListener(m_checkBoxListener);
		m_cbAlreadyDialed = (CheckBox) findViewById(R.id.already_check_box);

		m_containerUseVoip = (RelativeLayout) findViewById(R.id.layout_use_voip);
		m_containerUseVoip.setOnClickListener(m_checkBoxListenerVoip);
		m_cbUseVoip = (CheckBox) findViewById(R.id.voip_check_box);

		m_scroller = (ScrollView) findViewById(R.id.scroller);
		m_btMeetingAction = (Button) findViewById(R.id.button_meeting_action);
		m_btMeetingAction.setOnClickListener(m_meetingActionListener);

		TextView subheader = (TextView) findViewById(R.id.textView_input_mobile_Id);

		subheader.setBackground(new ColorDrawable(Color.parseColor("#222222")));

		//normal mode
		View[] goToNowConnectViews = {findViewById(R.id.label_meeting_subhead),
				findViewById(R.id.label_meeting_tip), findViewById(R.id.layout_dialin_number),
				findViewById(R.id.label_red_bubble),
				findViewById(R.id.button_meeting_action),
				findViewById(R.id.label_account_success_alert)};

		//connect now mode
		View[] goToNormalViews = {findViewById(R.id.button_meeting_connect_now),
				findViewById(R.id.filler)};


		// m_goToConnectList holds the views of normal mode, which are hidden in connect-now mode.
		// m_goToNormalList holds the views of connect-now mode, which are hidden in normal mode.
		// Arrays.asList gives fixed-size lists, which are only iterated.
		m_goToConnectList = Arrays.asList(goToNowConnectViews);
		m_goToNormalList = Arrays.asList(goToNormalViews);

		// Starts false so that the first onResume builds the layout.
		m_fromResult = false;

		//This forces users to correct any information that is missing.
		UserManager userManager = UserManager.getInstance();
		Name userName = userManager.getUserName();
		Phone phone = userManager.getUserSelectedPhone();

		// Same fallback as setPhoneValues: the selected phone if it is valid, otherwise the first
		// user phone with a non-empty number, otherwise null.
		if (phone == null || !phone.isValidNumber()) {
			phone = null;
			for (Phone p : UserManager.getInstance().getUserPhones()) {
				if (!"".equals(p.getNumber())) {
					phone = p;
					break;
				}
			}
		}

		// With no usable phone or no name, the user is sent to EditUserDetailsActivity. Its return
		// under REQUEST_USER_INFO reruns setPhoneValues.
		if (phone == null || userName == null || userName.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StartJoinMeetingActivity.this);
			builder.setMessage(getString(R.string.noUserInfoError));

			builder.setNegativeButton(getString(R.string.BTNok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent userInfoSettingsActivityIntent = new Intent(AppClass.getContext(),
									EditUserDetailsActivity.class);
							userInfoSettingsActivityIntent.putExtra("com.rendavo.android.mobileassistant." +
									"edit_user_source_view", 0);

							StartJoinMeetingActivity.this.
									startActivityForResult(userInfoSettingsActivityIntent,
											REQUEST_USER_INFO);
							dialog.dismiss();
						}
					}
			);
			builder.show();
		}

		ValidationManagerResponse lastValidationResponse =
				ValidationManager.getInstance().getLastValidationResponse();

		// The disclaimer dialog can open on top of the missing-details dialog. Its Cancel finishes
		// this screen.
		if (lastValidationResponse != null && lastValidationResponse.getDisclaimerEnabled()) {
			showComplianceWarningDialog(lastValidationResponse);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-tinted on each resume because the last validation response, and so the conference
		// brand colour, may have changed.
		switchBackground();
		// The flag is consumed here, so only the first resume after a result skips the rebuild.
		if (!m_fromResult) {
			setupLayout();
		} else {
			m_fromResult = false;
		}
	}

	@Override
	public void onBackPressed() {
		//clear the url launched history
		MeetingControl.clearUrlLaunchHistory();

		//fall back to the default behavior
		super.onBackPressed();
	}

	/**
	 * Tints the tile drawable with the brand colour of the validated conference and sets it as the
	 * background of the root layout. Does nothing when no validation has happened.
	 */
	public void switchBackground() {
		ValidationManagerResponse r = ValidationManager.getInstance().getLastValidationResponse();
		if (r != null) {
			String confCode = r.getConfCode();
			Resources res = this.getResources();
			int color = BrandManager.getInstance().getBackgroundColorForConference(confCode);
			Drawable img = res.getDrawable(R.drawable.homescreen_tile);
			LinearLayout overlay = ((LinearLayout) findViewById(R.id.start_join_meeting));
			img.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
			overlay.setBackground(img);
		}
	}

	/**
	 * Rebuilds the whole screen state from the intent, the validation response, location results
	 * and user settings. The location callbacks write their result into the intent and call this
	 * again, so the next pass reads a result other than -1 and does not start another check.
	 */
	private void setupLayout() {
		Intent intent = getIntent();
		m_startingIntent = intent;

		int verSourceInt = intent.getIntExtra("com.rendavo.android.mobileassistant.verification" +
				"source", -1);
		m_callMeWithToken = intent.getBooleanExtra("com.rendavo.android.mobileassistant.verification" +
				"tokenresult", false);

		// The location result is read from the intent on every call, so a result stored by a
		// callback survives later rebuilds.
		m_voipAllowed = intent.getIntExtra("com.rendavo.android.mobileassistant.vertification" +
				"voipallowed", -1);

		boolean phase1 = intent.getBooleanExtra("phase1", false);
		boolean phase2 = intent.getBooleanExtra("phase2", false);

		String gpsOrNetwork = intent.getStringExtra("provider");

		final TextView tv = (TextView) findViewById(R.id.label_voip_tip);
		Log.i("location debug", "Error Codes - phase 1: " + phase1 +
				" phase 2: " + phase2 + " provider: " + gpsOrNetwork);
		Log.i("location debug", String.valueOf(m_voipAllowed));
		tv.setShadowLayer(0, 1, 1, Color.BLACK);
		// With no stored result and coarse location granted, a cached result is used when no new
		// check is required. Otherwise an asynchronous check runs. Without that permission the
		// value stays -1, so locationGood is false.
		if (m_voipAllowed == -1) {
			if (checkSelfPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (!LocationUtil.isLocationCheckRequired()) {
					m_voipAllowed = LocationUtil.getLastCheckResult().ordinal();
				} else {
					LocationUtil locationUtil = new LocationUtil();
					locationUtil.verifyLocationForVoipServices(
							new LocationUtil.LocationUtilListener() {
								@Override
								public void onLocationUtilResult(
										LocationUtil.EVerificationResult result,
										boolean phase1,
										boolean phase2,
										String gpsOrNetwork) {
									getIntent().putExtra(
											"com.rendavo.android.mobileassistant.vertification" +
													"voipallowed", result.ordinal());
									getIntent().putExtra("phase1", phase1);
									getIntent().putExtra("phase2", phase2);
									getIntent().putExtra("provider", gpsOrNetwork);

									setupLayout();
								}
							},
							false);
				}
			}
		}

		m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instance" +
				"id", -1);

		boolean isFromDialog = intent.getBooleanExtra(IS_FROM_DIALOG, false);

		// Guards the ordinal lookup. An out-of-range or missing value leaves m_verSource
		// unchanged.
		if (verSourceInt >= 0 && verSourceInt < VerificationSource.values().length) {
			m_verSource = VerificationSource.values()[verSourceInt];
		}

		ValidationManagerResponse validationResponse = ValidationManager.getInstance().
				getLastValidationResponse();
		// With no validation response, VoIP counts as disabled and wifiAware is 0.
		boolean voipEnabled = validationResponse != null ?
				validationResponse.isVoipEnabled() : false;

		boolean locationGood =
				(m_voipAllowed == LocationUtil.EVerificationResult.LU_goodLocation.ordinal()) ?
						true : false;

		long wifiAware = validationResponse != null ?
				validationResponse.getWifiRequired() : 0;

		boolean wifiEnabled = false;
		wifiEnabled = ValidationManager.getInstance().isWifiOn();

		String conferenceCode = validationResponse != null ? validationResponse.getConfCode() : null;
		RendavoAccount account = AccountManager.getInstance().
				getAccountMatching(conferenceCode);

		// A meeting counts as unique-code when the matched account's name equals that literal.
		if ( account != null && account.getName().toString().equals("Unique Conference Code")) {
			isUniqueCodeMeeting = true;
		} else {
			isUniqueCodeMeeting = false;
		}

		//checks for restrictions and displays proper messages if needed
		if (!voipEnabled && m_callMeWithToken) {
			m_containerUseVoip.setVisibility(View.GONE);
			m_tv_voipTip.setText(getString(R.string.VoIPNotSupportedForAccount));
			m_tv_voipTip.setVisibility(View.VISIBLE);
		} else if (isFromDialog && !m_callMeWithToken) {
			m_containerUseVoip.setVisibility(View.GONE);
			m_tv_voipTip.setVisibility(View.VISIBLE);
			m_tv_voipTip.setText(getString(R.string.VoIPNotSupportedNoToken));
		} else if (locationGood && !wifiEnabled && wifiAware == 2) {
			m_containerUseVoip.setVisibility(View.GONE);
			m_tv_voipTip.setText(R.string.voipWifiWarningAdmin);
			m_tv_voipTip.setVisibility(View.VISIBLE);
		} else if (!locationGood) {

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
					AppClass.getContext());
			// A non-zero "location.clicked" preference stops this branch from starting a new
			// location check.
			long timeClicked = sharedPrefs.getLong("location.clicked", 0);

			if (checkSelfPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

				// A cached result only updates m_voipAllowed for the tip text below. The VoIP row
				// stays hidden for this pass.
				if (!LocationUtil.isLocationCheckRequired()) {
					m_voipAllowed = LocationUtil.getLastCheckResult().ordinal();
				} else if (timeClicked == 0 && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					) {

					// The check starts only if GPS or network location is enabled. Its callback
					// stores the result and rebuilds the screen.
					LocationUtil locationUtil = new LocationUtil();
					locationUtil.verifyLocationForVoipServices(
							new LocationUtil.LocationUtilListener() {
								@Override
								public void onLocationUtilResult(
										LocationUtil.EVerificationResult result,
										boolean phase1,
										boolean phase2,
										String gpsOrNetwork) {
									getIntent().putExtra(
											"com.rendavo.android.mobileassistant.vertification" +
													"voipallowed", result.ordinal());
									getIntent().putExtra("phase1", phase1);
									getIntent().putExtra("phase2", phase2);
									getIntent().putExtra("provider", gpsOrNetwork);

									setupLayout();
								}
							},
							false);
				}

			}

			Log.i("location debug", "Error Codes - phase 1: " + phase1 +
					" phase 2: " + phase2 + " provider: " + gpsOrNetwork);

			m_containerUseVoip.setVisibility(View.GONE);
			m_tv_voipTip.setVisibility(View.VISIBLE);
			// Only an illegal-location result gets its own message. Every other result shows the
			// no-location Wi-Fi warning.
			if (m_voipAllowed == LocationUtil.EVerificationResult.LU_illegalLocation.ordinal()) {
				m_tv_voipTip.setText(getString(R.string.VoIPNotSupportedForLocation));
			} else if (m_voipAllowed ==
					LocationUtil.EVerificationResult.LU_noLocation.ordinal()) {
				m_tv_voipTip.setText(getString(R.string.voipWifiWarningNoLoc));
			} else {
				m_tv_voipTip.setText(getString(R.string.voipWifiWarningNoLoc));
			}
		} else {

			// Good location still needs the coarse location permission and an enabled GPS or
			// network provider before the VoIP row is shown.
			if (checkSelfPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				m_containerUseVoip.setVisibility(View.VISIBLE);
				m_tv_voipTip.setVisibility(View.GONE);

				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
						!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					m_containerUseVoip.setVisibility(View.GONE);
					m_tv_voipTip.setVisibility(View.VISIBLE);
					m_tv_voipTip.setText(getString(R.string.locationError));
				} else {
					m_containerUseVoip.setVisibility(View.VISIBLE);
					m_tv_voipTip.setVisibility(View.GONE);
				}
			} else {
				m_containerUseVoip.setVisibility(View.GONE);
				m_tv_voipTip.setVisibility(View.VISIBLE);
				m_tv_voipTip.setText(getString(R.string.locationError));
			}
		}
		//layout code for already dialed button
		if (m_cbAlreadyDialed.isChecked()) {
			m_containerUseVoip.setVisibility(View.GONE);
			m_tv_voipTip.setVisibility(View.GONE);
		}

		if (isFromDialog) {
			m_callMeLocal = false;
		} else {
			try {
				m_callMeLocal = UserManager.getInstance().getUserCallMeFag();
			} catch (IllegalStateException ise) {
				// If the user's call-me flag cannot be read, call-me is assumed on.
				m_callMeLocal = true; //default to true on errors
			}
		}
		// Looked up again and hidden by default. The branches below show it again only for
		// JoinMeeting with local call-me on.
		m_tvAlert = (TextView) findViewById(R.id.label_account_success_alert);
		m_tvAlert.setVisibility(View.GONE);
		Log.i("DEBUG", " local call me setting is: " + m_callMeLocal);
		Log.i("DEBUG", " server call me setting us: " + m_callMeWithToken);

		switch (m_verSource) {
			case StartMeeting:
				m_btMeetingAction.setText(getString(R.string.BTNstartMeetingNow));
				break;
			case JoinMeeting:
				m_btMeetingAction.setText(getString(R.string.BTNjoinMeetingNow));
				break;
			case Reconnect:
				// Already-dialed is not offered for a reconnect. The case then falls into default,
				// which only breaks.
				m_containerAlreadyDialed.setVisibility(View.GONE);
				m_btMeetingAction.setText(getString(R.string.BTNreconnectNow));
			default:
				break;
		}

		// Shows the dial-in layout unless both call-me flags are true and the launch was not from
		// a dialog.
		if ((!m_callMeWithToken || !m_callMeLocal) || isFromDialog) {
			//Populate values for im-in-screen

			if (m_verSource.equals(VerificationSource.JoinMeeting)) {
				if (!m_callMeLocal) {
					m_tvAlert.setVisibility(View.GONE);
				} else {
					m_tvAlert.setVisibility(View.VISIBLE);
				}
			}

			// setPhoneValues runs first so that m_currPhone is filled and the country check can
			// set isCallMeCountryInvalid. setDialInValues then overwrites the shared caption and
			// number views, so the dial-in values are what the user sees.
			setPhoneValues();
			m_containerNumber.setOnClickListener(m_DialInNumberListener);
			m_tvSubhead.setText(getString(R.string.meetingSubheadNumber));
			m_tvTip.setText(getString(R.string.meetingDialInConfirm));

			setDialInValues();
		} else {
			//Populate values for call-me-new
			m_containerNumber.setOnClickListener(m_DialOutNumberListener);
			m_tvSubhead.setText(getString(R.string.CallMe));
			m_tvTip.setText(getString(R.string.meetingNumberConfirm));
			m_tvDialInPhone.setVisibility(View.GONE);
			m_tvAlert.setVisibility(View.GONE);

			setPhoneValues();
		}

		// The DTMF tones warning is hidden when call-me, already-dialed or VoIP is in use, and
		// shown otherwise.
		if ((m_callMeWithToken && m_callMeLocal) || m_cbAlreadyDialed.isChecked() || m_cbUseVoip.isChecked()) {
			m_tvTones.setVisibility(View.GONE);
		} else {
			m_tvTones.setVisibility(View.VISIBLE);
		}

		boolean showCallMeUnavailable = intent.getBooleanExtra(SHOW_CALL_ME_UNAVAILABLE, false);

		// This second switch to the dial-in layout runs after the branches above, so it wins over
		// them. The restriction text goes into the VoIP tip view, because tv is that same view.
		if (!isCallMeCountryInvalid || showCallMeUnavailable) {
			if (m_verSource.equals(VerificationSource.JoinMeeting)) {
				if (!m_callMeLocal) {
					m_tvAlert.setVisibility(View.GONE);
				} else {
					m_tvAlert.setVisibility(View.VISIBLE);
				}
			}

			//Populate values for im-in-screen
			m_containerNumber.setOnClickListener(m_DialInNumberListener);
			m_tvSubhead.setText(getString(R.string.meetingSubheadNumber));
			m_tvTip.setText(getString(R.string.meetingDialInConfirm));

			setDialInValues();
			tv.setText(R.string.countryCodeRestrictionStartJoin);
			tv.setGravity(Gravity.CENTER);
			tv.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Finds the default dial-in number for the source. StartMeeting uses the start account of the
	 * meeting instance. Reconnect uses the active account, or else the intent's profile or
	 * history. Any other source uses the profile id or else the history id. A profile id above
	 * zero takes precedence over a history id.
	 */
	private void setDialInValues() {
		m_tvPhoneCaption.setText(getString(R.string.DialInNumber));

		Meeting meeting = new Meeting(m_instanceID);

		if (m_verSource == VerificationSource.StartMeeting) {
			RendavoAccount startAccount = meeting.getStartAccount();
			if (startAccount != null) {
				Phone dialInNumber = startAccount.getDialInNumber();
				if (dialInNumber != null) {
					Phone phone = dialInNumber;
					setDialInValues(phone);
				}
			}
		} else {
			if (m_verSource == VerificationSource.Reconnect) {
				RendavoAccount startAccount = AccountManager.getInstance().getActiveAccount();

				if (startAccount != null) {
					Phone dialInNumber = startAccount.getDialInNumber();
					if (dialInNumber != null) {
						setDialInValues(dialInNumber);
					}
				} else {
					Intent intent = getIntent();

					long conferenceProfileId = intent.getLongExtra("com.rendavo.android." +
							"mobileassistant.profileid", -1);

					// If no profile or history matches, this empty Phone is what gets displayed.
					Phone phone = new Phone();

					if (conferenceProfileId > 0) {
						ConferenceProfileManager conferenceProfileManager =
								ConferenceProfileManager.getInstance();
						ConferenceProfile currentConferenceProfile =
								conferenceProfileManager.getProfileByIdFromCache(
										conferenceProfileId);
						if (currentConferenceProfile != null) {
							phone = currentConferenceProfile.getDialInNumber();
						}
					} else {
						long conferenceHistoryId = intent.getLongExtra("com.rendavo.android." +
								"mobileassistant.historyid", -1);
						if (conferenceHistoryId > 0) {
							ConferenceProfileManager conferenceProfileManager =
									ConferenceProfileManager.getInstance();
							ConferenceHistory currentConferenceHistory =
									conferenceProfileManager.getHistoryById(conferenceHistoryId);
							if (currentConferenceHistory != null) {
								phone = currentConferenceHistory.getProfile().getDialInNumber();
							}
						}
					}
					// A profile or history can yield a null dial-in number, which leaves the
					// current values untouched.
					if (phone != null) {
						setDialInValues(phone);
					}
				}

			} else { //JoinMeeting or any other source
				Intent intent = getIntent();
				long conferenceProfileId = intent.getLongExtra("com.rendavo" +
						".android.mobileassistant.profileid", -1);
				Phone phone = new Phone();
				if (conferenceProfileId > 0) {
					ConferenceProfileManager conferenceProfileManager =
							ConferenceProfileManager.getInstance();
					ConferenceProfile currentConferenceProfile =
							conferenceProfileManager.getProfileByIdFromCache(conferenceProfileId);
					if (currentConferenceProfile != null) {
						phone = currentConferenceProfile.getDialInNumber();
					}
				} else {
					long conferenceHistoryId =
							intent.getLongExtra("com.rendavo.android.mobileassistant.historyid",
									-1);
					if (conferenceHistoryId > 0) {
						ConferenceProfileManager conferenceProfileManager =
								ConferenceProfileManager.getInstance();
						ConferenceHistory currentConferenceHistory =
								conferenceProfileManager.getHistoryById(conferenceHistoryId);
						if (currentConferenceHistory != null) {
							phone = currentConferenceHistory.getProfile().
									getDialInNumber();
						}
					}
				}
				if (phone != null) {
					setDialInValues(phone);
				}
			}
		}
	}

	/**
	 * Stores the label and display string that the meeting action and the dial-in route read. Both
	 * are shown through cropRightUIString with a limit of 22.
	 */
	private void setDialInValues(Phone dialIn) {
		if (dialIn != null) {
			m_dialInLabelStr = dialIn.getLabel();

			// An empty label swaps the caption for the shared empty-number text. A non-empty label
			// keeps the caption set by the caller.
			if ("".equals(m_dialInLabelStr)) {
				m_tvPhoneCaption.setText(EMPTY_NUMBER);
			}
			Log.i("phone debug", "the set dialin values phone is --> " + dialIn.toUIString());
			// The value of toUIString becomes the string whose length the meeting action checks to
			// accept dial-in.
			m_dialInPhoneStr = dialIn.toUIString();

			m_tvPhone.setText(UtilityManager.getInstance().cropRightUIString(
					m_dialInLabelStr, 22)
			);
			m_tvDialInPhone.setVisibility(View.VISIBLE);
			m_tvDialInPhone.setText(UtilityManager.getInstance().
					cropRightUIString(m_dialInPhoneStr, 22));
		}
	}

	/**
	 * Picks the call-me phone and checks its country code against the conference. If it fails, the
	 * first user phone whose country code passes is used instead. If none passes and the
	 * validation request did not fail, call-me is flagged as not allowed and m_currPhone is left
	 * as it was.
	 */
	private void setPhoneValues() {
		Phone phone = UserManager.getInstance().getUserSelectedPhone();

		if (phone == null || !phone.isValidNumber()) {
			phone = null;
			for (Phone p : UserManager.getInstance().getUserPhones()) {
				if (!"".equals(p.getNumber())) {
					phone = p;
					break;
				}
			}
		}

		if (phone != null) {
			final String confCode = getConfCodeForDialinList();
			boolean validCC = CountryUtils.isCountryCodeValid(phone.getCountryCode(), confCode);

			if (!validCC) {
				Logger.defaultLogger.log(DEBUG_TAGS, "country code check: {0} is not valid for " +
						"phone # {1}", phone.getCountryCode(), phone.toString());
			}

			if (!validCC) {
				List<Phone> phones = UserManager.getInstance().getUserPhones();

				for (int i = 0; i < phones.size(); i++) {
					validCC = CountryUtils.isCountryCodeValid(
							phones.get(i).getCountryCode(), confCode);

					if (validCC) {
						phone = phones.get(i);
						Logger.defaultLogger.log(DEBUG_TAGS, "switched to valid phone: {0}",
								phone.toString());
						break;
					}
				}
			}

			// When the country validation request itself failed, call-me stays allowed even though
			// no phone passed.
			if (!validCC) {
				if (CountryUtils.requestFailedForConfCode(confCode)) {
					Logger.defaultLogger.log(DEBUG_TAGS, "Country code validation request failed " +
							"for conf code {0}, allowing call me anyway.", confCode);
					isCallMeCountryInvalid = true;
				} else {
					//if the request didn't fail, that means we should not allow call me.
					isCallMeCountryInvalid = false;
					return;
				}
			}
		}

		// A valid m_currPhone, for example one just returned by the dial-out editor, is kept ahead
		// of the phone picked above.
		if (m_currPhone.isValidNumber()) {
			updatePhoneView();
			Logger.defaultLogger.log(DEBUG_TAGS, "country code check: using phone {0}",
					m_currPhone.toString());
		} else {
			// When no phone was found and m_currPhone is not valid, neither branch runs, so the
			// views keep their previous text.
			if (phone == null && m_currPhone == null) {
				m_currPhone = new Phone();
				m_tvPhoneCaption.setText(EMPTY_NUMBER);
			} else if (phone != null) {
				// Copies the fields instead of keeping the reference, so that editing m_currPhone
				// later cannot change the UserManager phone.
				m_currPhone.setLabel(new String(phone.getLabel()));
				m_currPhone.setNumber(new String(phone.getNumber()));
				m_currPhone.setCountryCode(new String(phone.getCountryCode()));
				updatePhoneView();
				Logger.defaultLogger.log(DEBUG_TAGS, "country code check: using phone {0}",
						phone.toString());
			}
		}

	}

	/**
	 * Resolves the conference code used for dial-in lists, logging and country checks.
	 * StartMeeting reads the active account. Other sources try, in order, the intent's profile id,
	 * then the meeting's join account when m_instanceID is above zero, then the intent's history
	 * id. The result is null when none of these matches.
	 */
	private String getConfCodeForDialinList() {
		String conferenceCode = null;

		Meeting meeting = new Meeting(m_instanceID);

		if (m_verSource == VerificationSource.StartMeeting) {
			RendavoAccount startAccount = AccountManager.getInstance().getActiveAccount();
			if (startAccount != null) {
				conferenceCode = startAccount.getConferenceID();
			}
		} else {
			Intent intent = getIntent();

			long conferenceProfileId =
					intent.getLongExtra("com.rendavo.android.mobileassistant.profileid", -1);
			if (conferenceProfileId > 0) {
				ConferenceProfileManager conferenceProfileManager =
						ConferenceProfileManager.getInstance();
				ConferenceProfile currentConferenceProfile =
						conferenceProfileManager.getProfileByIdFromCache(conferenceProfileId);
				if (currentConferenceProfile != null) {
					conferenceCode = currentConferenceProfile.getConferenceCode();
				}
			} else if (m_instanceID > 0) {
				conferenceCode = meeting.getJoinAccount().getConferenceCode();
			} else {
				long conferenceHistoryId =
						intent.getLongExtra("com.rendavo.android.mobileassistant.historyid", -1);
				if (conferenceHistoryId > 0) {
					ConferenceProfileManager conferenceProfileManager =
							ConferenceProfileManager.getInstance();
					ConferenceHistory currentConferenceHistory =
							conferenceProfileManager.getHistoryById(conferenceHistoryId);
					if (currentConferenceHistory != null) {
						conferenceCode = currentConferenceHistory.getProfile().
								getConferenceCode();
					}
				}
			}
		}
		return conferenceCode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Set before handling the result so that the onResume that follows does not rebuild the
		// screen over the values applied here.
		m_fromResult = true;

		// A cancelled pick or missing data changes nothing. The label and number are applied
		// independently, so a result with only one of them updates just that part.
		if (requestCode == REQUEST_PRIMARY_DIAL_IN_NUMBER &&
				resultCode == Activity.RESULT_OK && data != null) {
			String label = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber" +
					"label");

			if (label != null) {
				m_dialInLabelStr = label;
				m_tvPhone.setText(
						UtilityManager.getInstance().
								cropRightUIString(m_dialInLabelStr, 22)
				);
			}

			String number = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");
			if (number != null) {
				m_dialInPhoneStr = number;
				m_tvDialInPhone.setVisibility(View.VISIBLE);
				m_tvDialInPhone.setText(UtilityManager.getInstance().
						cropRightUIString(m_dialInPhoneStr, 22));

				LoggerUtils.logFeatureUsage(getConfCodeForDialinList(), "dial-in number changed",
						number);
			}
		}

		if (requestCode == REQUEST_DIAL_OUT_NUMBER &&
				resultCode == RESULT_OK && data != null) {
			String label = data.getStringExtra("com.rendavo.android.mobileassistant.phone" +
					"label");
			String number = data.getStringExtra("com.rendavo.android.mobileassistant.phone" +
					"number");
			String countryCode = data.getStringExtra("com.rendavo.android.mobileassistant." +
					"countrycode");

			// The dial-out result is applied only when label, number and country code are all
			// present.
			if (label != null && number != null && countryCode != null) {
				m_currPhone.setCountryCode(countryCode);
				m_currPhone.setLabel(label);
				m_currPhone.setNumber(number);
				updatePhoneView();
			}
		}

		// Rerun whatever the result code, because the user's phones may have changed in the
		// editor.
		if (requestCode == REQUEST_USER_INFO) {
			setPhoneValues();
		}
	}

	/**
	 * Shows the call-me label through the one-argument crop and the number cropped with a limit of
	 * 22.
	 */
	private void updatePhoneView() {
		m_tvPhoneCaption.setText(UtilityManager.getInstance().cropRightUIString(
				m_currPhone.getLabel()
		));
		m_tvPhone.setText(UtilityManager.getInstance().cropRightUIString(
				m_currPhone.toUIString(), 22
		));
	}

	/**
	 * Opens meeting control, clearing activities above it if it is already in the task, and
	 * finishes this screen.
	 */
	protected void goToMeetingControl() {
		Intent meetingControlActivityIntent =
				new Intent(this, TabsMeetingControlActivity.class);
		meetingControlActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		meetingControlActivityIntent.putExtra(
				"com.rendavo.android.mobileassistant.fromwaitingroom", false);
		startActivity(meetingControlActivityIntent);
		finish();
	}

	/**
	 * Stores the phone for the next screen: m_currPhone for dial-out, or a phone built from the
	 * dial-in label and number for dial-in. If neither flag is set, the stored phone is left as it
	 * was. It then forwards the flags to the security passcode screen and finishes.
	 */
	private void goToSecurityCodeEntryScreen(boolean webonly, boolean callMeNew,
											 boolean already) {
		if (webonly) {
			UtilityManager.getInstance().setPhoneToPass(m_currPhone);
		} else if (callMeNew) {
			UtilityManager.getInstance().setPhoneToPass(
					new Phone(m_dialInLabelStr, "", m_dialInPhoneStr));
		}

		m_startingIntent.setClass(StartJoinMeetingActivity.this, SecurityPasscodeActivity.class);
		m_startingIntent.putExtra(IS_DIAL_OUT, webonly);
		m_startingIntent.putExtra(IS_DIAL_IN, callMeNew);
		m_startingIntent.putExtra(IS_WEB_ONLY, already);
		m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, false);
		m_startingIntent.putExtra(IS_VOIP_CONNECT_EXTRA, m_voipConnectActive);
		// IS_AUDIO_ONLY_RECONNECTION and the instance id are added after the intent is handed to
		// MeetingControl.
		MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);
		m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION,
				m_verSource.equals(VerificationSource.Reconnect));
		m_startingIntent.putExtra(
				"com.rendavo.android.mobileassistant.instanceid",m_instanceID );
		startActivity(m_startingIntent);

		finish();
	}

	/**
	 * Same phone handling as the security route, but it targets billing reference selection. It
	 * also passes the PAC2 and security-screen flags so that screen can chain to the later entry
	 * screens. The verification source is forced to StartMeeting.
	 */
	private void goToPacCodeSelectionScreen(boolean showPhonePac2,
											boolean showSecurityScreen,
											boolean webonly,
											boolean callMeNew,
											boolean already) {
		if (webonly) {
			UtilityManager.getInstance().setPhoneToPass(m_currPhone);
		} else if (callMeNew) {
			UtilityManager.getInstance().setPhoneToPass(
					new Phone(m_dialInLabelStr, "", m_dialInPhoneStr));
		}

		m_startingIntent.setClass(this, BillingReferenceSelectionActivity.class);
		m_startingIntent.putExtra(IS_DIAL_OUT, webonly);
		m_startingIntent.putExtra(IS_DIAL_IN, callMeNew);
		m_startingIntent.putExtra(IS_WEB_ONLY, already);
		m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, false);
		m_startingIntent.putExtra(IS_VOIP_CONNECT_EXTRA, m_voipConnectActive);

		m_startingIntent.putExtra(
				BillingReferenceSelectionActivity.PROMPT_REFERENCE_EXTRA, BillingReferenceSelectionActivity.PROMPT_REFERENCE_CODE);
		m_startingIntent.putExtra(
				"com.rendavo.android.mobileassistant.paccode2", showPhonePac2);
		m_startingIntent.putExtra(
				"com.rendavo.android.mobileassistant.showsecurityscreen", showSecurityScreen);
		m_startingIntent.putExtra(
				"com.rendavo.android.mobileassistant.verificationsource", VerificationSource
						.StartMeeting.ordinal());
		MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);
		m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION,
				m_verSource.equals(VerificationSource.Reconnect));
		m_startingIntent.putExtra(
				"com.rendavo.android.mobileassistant.instanceid",m_instanceID );
		startActivity(m_startingIntent);
		finish();
	}

	/**
	 * Connects without a phone call. The VoIP connect screen is used when VoIP is on, otherwise
	 * the connect-now screen. The logged flags record which of the two was taken.
	 */
	protected void goToServerConnectNowScreen() {
		if (m_voipConnectActive) {
			m_startingIntent.setClass(StartJoinMeetingActivity.this,
					ServerVoipConnectActivity.class);
			LoggerUtils.logStartJoinPhoneInfo(false, true, false, getConfCodeForDialinList(), m_verSource, null);
		} else {
			m_startingIntent.setClass(StartJoinMeetingActivity.this,
					ServerConnectNowActivity.class);
			LoggerUtils.logStartJoinPhoneInfo(false, false, true, getConfCodeForDialinList(), m_verSource, null);
		}
		m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, false);
		m_startingIntent.putExtra(IS_VOIP_CONNECT_EXTRA, m_voipConnectActive);
		MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);
		m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION,
				m_verSource.equals(VerificationSource.Reconnect));
		m_startingIntent.putExtra(
				"com.rendavo.android.mobileassistant.instanceid",m_instanceID );
		startActivity(m_startingIntent);
		finish();
	}

	protected void goToServerDialOutScreen() {
		UserManager userMan = UserManager.getInstance();
		// Saves the call-me phone as the user's selected phone before dialing out, so the next
		// setPhoneValues starts from it.
		userMan.setUserSelectedPhone(m_currPhone);

		// Billing reference ids from the launching intent are forwarded, with -1 when absent.
		long billRef1 = getIntent().
				getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
		long billRef2 = getIntent().
				getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);

		m_startingIntent.setClass(StartJoinMeetingActivity.this, ServerDialOutActivity.class);
		m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid", billRef1);
		m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid2", billRef2);
		m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, true);
		m_startingIntent.putExtra(IS_VOIP_CONNECT_EXTRA, m_voipConnectActive);
		UtilityManager.getInstance().setPhoneToPass(m_currPhone);
		MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);
		m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION,
				m_verSource.equals(VerificationSource.Reconnect));
		m_startingIntent.putExtra(
				"com.rendavo.android.mobileassistant.instanceid",m_instanceID );
		startActivity(m_startingIntent);
		finish();
	}

	protected void goToServerDialInScreen() {
		// Dialing in needs CALL_PHONE. Without it, the screen shows a rationale dialog or requests
		// CALL_PHONE and READ_PHONE_STATE under code 5. A grant then clicks the meeting action
		// again, which repeats the routing from the start.
		if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
				setupLayout();
				showPhoneAlert();
			} else {
				requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
						5);
			}
		} else {
			long billRef1 = getIntent().
					getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
			long billRef2 = getIntent().
					getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);

			m_startingIntent.setClass(StartJoinMeetingActivity.this, ServerDialInActivity.class);
			m_startingIntent.putExtra("com.rendavo.android" +
					".mobileassistant.billrefid", billRef1);
			m_startingIntent.putExtra("com.rendavo.android" +
					".mobileassistant.billrefid2", billRef2);
			m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, true);
			m_startingIntent.putExtra(IS_VOIP_CONNECT_EXTRA, m_voipConnectActive);
			UtilityManager.getInstance().setPhoneToPass(
					new Phone(m_dialInLabelStr, "", m_dialInPhoneStr));
			MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);
			m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION,
					m_verSource.equals(VerificationSource.Reconnect));
			m_startingIntent.putExtra(
					"com.rendavo.android.mobileassistant.instanceid",m_instanceID );

			startActivity(m_startingIntent);
			finish();
		}
	}

	/**
	 * Explains why phone access is needed. Allow requests the permissions under code 5. Deny
	 * rebuilds the screen unless a result is pending, in which case it just clears that flag.
	 */
	public void showPhoneAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.phonePermission), getString(R.string.app_name)))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.BTNallow), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
								5);
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.BTNdeny),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (!m_fromResult) {
									setupLayout();
								} else {
									m_fromResult = false;
								}
								dialog.dismiss();
							}
						});
		m_alert = builder.create();
		m_alert.show();
	}

	/**
	 * Warns that a unique conference code is single-use. OK continues with the same priority as
	 * connect now, judged from the raw PAC and security ids, and falls back to connect now
	 * whichever button opened the dialog. Cancel removes the matching unique-code account and
	 * stays on this screen.
	 */
	public void showDynamicCodeAlert(final long pacCode,
									 final boolean pacCode2,
									 final boolean showSecurityScreen,
									 final boolean isDialOut,
									 final boolean isDialIn,
									 final boolean isWebOnly,
									 final long securityCode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.uniqueSingleUse))
					.setTitle(getString(R.string.uniqueConferenceCode))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//just proceed to the good old logic
							if (m_verSource ==
									AccountVerificationActivity.VerificationSource.StartMeeting &&
									pacCode > 0) {
								goToPacCodeSelectionScreen(pacCode2, showSecurityScreen, isDialOut,
											isDialIn, isWebOnly);
							} else if (securityCode > 0) {
								goToSecurityCodeEntryScreen(isDialOut, isDialIn, isWebOnly);
							} else {
								goToServerConnectNowScreen();
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									String confCode = ValidationManager.
											getInstance().getLastValidationResponse().getConfCode();
									// The account is removed only when it is still flagged as
									// unique-code.
									if (confCode != null) {
										RendavoAccount account = AccountManager.getInstance()
												.getAccountMatching(confCode);
										if (account != null && account.getIsUniqueCode()) {
											AccountManager.getInstance().removeAccount(account);
											dialog.dismiss();
										}
									}
									dialog.dismiss();
								}
							});

			m_alert = builder.create();
			m_alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// For code 5, only the first result, CALL_PHONE, is checked. A grant retries the meeting
		// action, and a denial clicks the already-dialed row, switching to connect-now mode. For
		// code 4, a grant reruns the VoIP toggle. Each grant also rebuilds the layout.
		switch (requestCode) {
			case 5:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					m_btMeetingAction.callOnClick();
					setupLayout();
				} else {
					m_containerAlreadyDialed.callOnClick();
					setupLayout();
				}
				break;
			case 4:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					m_containerUseVoip.callOnClick();
					setupLayout();
				}
				break;
		}
	}

	/**
	 * Shows the conference disclaimer. The title, link text and body count as absent when null,
	 * empty or the literal "null". The link is included only for a non-"NULL" URL that passes
	 * URLUtil.isValidUrl and has link text. Cancel finishes the screen, and the dialog cannot be
	 * dismissed any other way.
	 */
	private void showComplianceWarningDialog(ValidationManagerResponse response) {
		if (response != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StartJoinMeetingActivity.this);
			String url = response.getDisclaimerUrl();
			String title = (response.getDisclaimerTitle() != null
					&& !response.getDisclaimerTitle().equals("null")
					&& !response.getDisclaimerTitle().isEmpty())
					? response.getDisclaimerTitle() : null;
			String linkText = (response.getDisclaimerLinkText() != null
					&& !response.getDisclaimerLinkText().equals("null")
					&& !response.getDisclaimerLinkText().isEmpty())
					? response.getDisclaimerLinkText() : null;
			String body = (response.getDisclaimerBody() != null
					&& !response.getDisclaimerBody().equals("null")
					&& !response.getDisclaimerBody().isEmpty())
					? response.getDisclaimerBody() : null;

			if (title != null) {
				builder.setTitle(title);
			}

			if (url != null && !url.equals("NULL") && URLUtil.isValidUrl(url) && linkText != null) {
				// For example, body "Terms", link text "Read" and a valid URL give "Terms", two
				// breaks, the anchor "Read", two breaks, then the continue prompt.
				builder.setMessage(Html.fromHtml((body != null ? body : "") + "<br><br>"
						+ String.format("<a href=\"%1$s\">" + linkText + "</a>", url) + "<br><br>"
						+ getString(R.string.complianceContinue) + "<br>"));
			} else {
				builder.setMessage(Html.fromHtml((body != null ? body : "") + "<br><br>"
					+ getString(R.string.complianceContinue) + "<br>"));
			}

			builder.setNegativeButton(R.string.BTNCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					StartJoinMeetingActivity.this.finish();
				}
			});

			builder.setPositiveButton(R.string.BTNok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			builder.setCancelable(false);

			AlertDialog dialog = builder.create();
			// The movement method is set after show(), once the dialog's message view exists, so
			// that the link can be tapped.
			dialog.show();
			((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(
					LinkMovementMethod.getInstance());
		}
	}
}
