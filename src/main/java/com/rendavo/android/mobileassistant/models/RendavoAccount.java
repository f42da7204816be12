/*
 * Models one conference account: caller name, PIN, conference and owner IDs, three dial-in Phones,
 * a billing manager and many feature flags, mostly behind plain getters and setters. Equality and
 * hashing rest on the conference ID alone. serialize writes the fields as delimiter-separated text
 * in a fixed order, and deserialize reads tokens back in that order and hands them to
 * createUsingValues, which splits dial-in strings and turns integer flags into booleans or longs.
 * serializeNoPin and deserializeNoPin form a matching pair without the PIN. Both serializers ask
 * AccountManager for the active account while writing.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is the model for an account. An account has many features.
 * 
 */
public class RendavoAccount {

	// Basic
	private Name m_name;
	private String m_pin;
	private String m_conferenceID;
	private String m_ownerID;
	/**
	 * Stays -1 until setID is called; deserialize and deserializeNoPin also pass -1, so accounts
	 * built from text keep -1.
	 */
	private long m_id = -1;
	private BillingReferenceManager m_billingReferenceManger;
	private boolean m_callMeFlag;
	private boolean m_promptForReference = false;
	private boolean m_pushEnabledFlag;
	private boolean m_dualPasscodeEnabledFlag;
	/**
	 * Main dial-in number; createUsingValues fills it from a "~#"-separated string of label,
	 * country code and number.
	 */
	private Phone m_dialInNumber;
	/**
	 * These five security values are kept as the raw numbers read in, not reduced to true or
	 * false, and serialize writes them back as those numbers.
	 */
	private long m_securityEnabledFlag;
	private long m_pacRequiredFlag;
	private long m_pac2RequiredFlag;
	private long m_passwordRequiredFlag;
	private long m_wifiRequiredFlag;
	private String m_backgroundColor;
	private String m_logoPath;
	private boolean m_westIDEnabled = false;
	private boolean m_isUniqueCode = false;

	// Advanced
	private Phone m_primaryDialInNumber;

	private Phone m_secondaryDialInNumber;

	private boolean m_voipEnabledFlag;

	private boolean m_brandingEnabledFlag;

	/**
	 * Every constructor installs fresh Phone objects for any dial-in number not passed in, and a
	 * BillingReferenceManager built with -1 when none is given, so the getters serialize calls
	 * return objects unless null is passed or set later. The no-argument form also starts the PIN
	 * and conference ID empty, while the owner ID stays null.
	 */
	public RendavoAccount() {
		setName(new Name());
		setPin(new String());
		setConferenceID(new String());
		setDialInNumber(new Phone());
		setPrimaryDialInNumber(new Phone());
		setSecondaryDialInNumber(new Phone());
		setBillingReferenceManager(new BillingReferenceManager(-1));
	}

	public RendavoAccount(Name name, String pin, String conferenceID) {
		setName(name);
		setPin(pin);
		setConferenceID(conferenceID);
		setDialInNumber(new Phone());
		setPrimaryDialInNumber(new Phone());
		setSecondaryDialInNumber(new Phone());
		setBillingReferenceManager(new BillingReferenceManager(-1));
	}

	public RendavoAccount(Name name, String pin, String conferenceID, Phone dialInNumber) {
		setName(name);
		setPin(pin);
		setConferenceID(conferenceID);
		setDialInNumber(dialInNumber);
		setPrimaryDialInNumber(new Phone());
		setSecondaryDialInNumber(new Phone());
		setBillingReferenceManager(new BillingReferenceManager(-1));
	}

	public RendavoAccount(Name name, String pin, String conferenceID, Phone dialInNumber, BillingReferenceManager manager) {
		setName(name);
		setPin(pin);
		setConferenceID(conferenceID);
		setDialInNumber(dialInNumber);
		setPrimaryDialInNumber(new Phone());
		setSecondaryDialInNumber(new Phone());
		setBillingReferenceManager(manager);
	}

	/**
	 * Two accounts are equal when their conference IDs are equal, whatever their names, PINs or
	 * IDs; the exact class check means a subclass instance never equals a plain RendavoAccount.
	 * This account's conference ID must be non-null here, while the other's may be null, which
	 * yields false.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || !o.getClass().equals(this.getClass())) {
			return false;
		}
		
		RendavoAccount other = (RendavoAccount) o;
		
		return (this.getConferenceID().equals(other.getConferenceID()));
	}

	/**
	 * Returns the hash of the conference ID alone, so that accounts that are equal share a hash code.
	 */
	@Override
	public int hashCode() {
		return (m_conferenceID == null ? 0 : m_conferenceID.hashCode());
	}

	public void setCallMeFlag(boolean callMeFlag) {
		m_callMeFlag = callMeFlag;
	}

	public boolean getCallMeFlag() {
		return m_callMeFlag;
	}
	
	public void setPushEnabledFlag(boolean pushEnabledFlag) {
		m_pushEnabledFlag = pushEnabledFlag;
	}

	public boolean getPushEnabledFlag() {
		return m_pushEnabledFlag;
	}

	public void setDualPasscodeEnabledFlag(boolean dualPasscodeEnabledFlag) {
		m_dualPasscodeEnabledFlag = dualPasscodeEnabledFlag;
	}

	public boolean getDualPasscodeEnabledFlag() {
		return m_dualPasscodeEnabledFlag;
	}

	public void setID(long id) {
		m_id = id;
	}

	public long getID() {
		return m_id;
	}

	public void setOwnerID(String ownerID) {
		m_ownerID = ownerID;
	}

	public String getOwnerID() {
		return m_ownerID;
	}

	/**
	 * Changing the conference ID changes equals and hashCode, so it must not change while the
	 * account sits in a hash-based set or map.
	 */
	public void setConferenceID(String conferenceID) {
		m_conferenceID = conferenceID;
	}

	public String getConferenceID() {
		return m_conferenceID;
	}

	public void setPin(String pin) {
		m_pin = pin;
	}

	public String getPin() {
		return m_pin;
	}

	public void setName(Name name) {
		m_name = name;
	}

	public Name getName() {
		return m_name;
	}
	
	public void setBillingReferenceManager(BillingReferenceManager manger) {
		m_billingReferenceManger = manger;
	}
	
	public BillingReferenceManager getBillingReferenceManager() {
		return m_billingReferenceManger;
	}

	public void setDialInNumber(Phone dialInNumber) {
		m_dialInNumber = dialInNumber;
	}

	public Phone getDialInNumber() {
		return m_dialInNumber;
	}

	public void setPrimaryDialInNumber(Phone primaryDialInNumber) {
		m_primaryDialInNumber = primaryDialInNumber;
	}

	public Phone getPrimaryDialInNumber() {
		return m_primaryDialInNumber;
	}

	public void setSecondaryDialInNumber(Phone secondaryDialInNumber) {
		m_secondaryDialInNumber = secondaryDialInNumber;
	}

	public Phone getSecondaryDialInNumber() {
		return m_secondaryDialInNumber;
	}

	public void setSecurityEnabled(long securityEnabledFlag) {
		m_securityEnabledFlag = securityEnabledFlag;
	}

	public long getSecurityEnabled() {
		return m_securityEnabledFlag;
	}

	public void setPacRequired(long value) {
		m_pacRequiredFlag = value;
	}

	public long getPacRequired() {
		return m_pacRequiredFlag;
	}

	public void setPac2Required(long value) {
		m_pac2RequiredFlag = value;
	}

	public long getPac2Required() {
		return m_pac2RequiredFlag;
	}

	public void setPasswordRequired(long value) {
		m_passwordRequiredFlag = value;
	}

	public long getPasswordRequired() {
		return m_passwordRequiredFlag;
	}

	public void setWifiRequired(long value) {
		m_wifiRequiredFlag = value;
	}

	public long getWifiRequired() {
		return m_wifiRequiredFlag;
	}

	public void setBackgroundColor(String backgroundColor) {
		m_backgroundColor = backgroundColor;
	}

	public String getBackgroundColor() {
		return m_backgroundColor;
	}

	public void setLogoPath(String logoPath) {
		m_logoPath = logoPath;
	}

	public String getLogoPath() {
		return m_logoPath;
	}

	public void setVoipEnabledFlag(boolean voipEnabledFlag) {
		m_voipEnabledFlag = voipEnabledFlag;
	}

	public boolean getVoipEnabledFlag() {
		return m_voipEnabledFlag;
	}

	/**
	 * The literal is compared first, so a null PIN makes this return true; only an empty PIN, as
	 * the no-argument constructor and deserializeNoPin set, gives false.
	 */
	public boolean hasPin() {
		return !"".equals(getPin());
	} 
	
	public void setPromptForReference(boolean promptForRefernce){
		m_promptForReference = promptForRefernce;
	}
	
	public boolean getPromptForReference() {
		return m_promptForReference;
	}
	
	public void setBrandingEnabled(boolean brandingEnabledFlag) {
		m_brandingEnabledFlag = brandingEnabledFlag;
	}

	public boolean getBrandingEnabled() {
		return m_brandingEnabledFlag;
	}
	
	public void setWestIDEnabled(boolean westAssistMeFlag) {
		m_westIDEnabled = westAssistMeFlag;
	}

	public boolean getWestIDEnabled() {
		return m_westIDEnabled;
	}
	
	public boolean getIsUniqueCode() {
		return m_isUniqueCode;
	}

	public void setIsUniqueCode(boolean isUniqueCode) {
		m_isUniqueCode = isUniqueCode;
	}

	/**
	 * Create an account object from string values.
	 */
	public static RendavoAccount createUsingValues(int id, String firstName, String lastName, String pin,
			String conferenceID, String ownerID, String dialInNumber, int callMeFlag, int promptForReferenceFlag,
			int pushEnabledFlag, int dualPasscodeEnabledFlag,
			int securityEnabled, int pacRequired, int pac2Required, int wifiRequired,
			int passwordRequired, String backgroundColor, String logoPath,
			int voipEnabled, int brandingEnabled,
			String primaryDialInNumber, String secondaryDialInNumber,
			int westIDEnabled) {
		// Builds the Name, then splits each dial-in string on "~#" and assigns pieces by position:
		// index 0 label, 1 country code, 2 number, any further pieces ignored. For example
		// "Local~#1~#5550100" yields label "Local", country code "1" and number "5550100"; a
		// string without "~#" sets only the label.
		Name name = new Name(firstName, lastName);
		
		// dialInNumber must be non-null, unlike the primary and secondary strings, which are
		// null-checked below. String.split drops trailing empty pieces, so "Local~#1~#" sets only
		// label and country code.
		String[] initialNumbers = dialInNumber.split("~#");
		
		Phone dialIn = new Phone();
		
		for (int i = 0; i < initialNumbers.length; i++) {
			switch (i) {
				case 0:
					dialIn.setLabel(initialNumbers[i]);
					break;
				case 1:
					dialIn.setCountryCode(initialNumbers[i]);
					break;
				case 2:
					dialIn.setNumber(initialNumbers[i]);
					break;
				default:
					break;
			}
		}
		
		Phone primaryDialIn = new Phone();
		// A null primary string leaves the fresh Phone just as its constructor made it; the
		// secondary string below is handled the same way.
		if (primaryDialInNumber != null) {
			String[] primaryNumbers = primaryDialInNumber.split("~#");
			
			for (int i = 0; i < primaryNumbers.length; i++) {
				switch (i) {
					case 0:
						primaryDialIn.setLabel(primaryNumbers[i]);
						break;
					case 1:
						primaryDialIn.setCountryCode(primaryNumbers[i]);
						break;
					case 2:
						primaryDialIn.setNumber(primaryNumbers[i]);
						break;
					default:
						break;
				}
			}
		}
		
		Phone secondaryDialIn = new Phone();
		if (secondaryDialInNumber != null) {
			String[] secondaryNumbers = secondaryDialInNumber.split("~#");
			
			for (int i = 0; i < secondaryNumbers.length; i++) {
				switch (i) {
					case 0:
						secondaryDialIn.setLabel(secondaryNumbers[i]);
						break;
					case 1:
						secondaryDialIn.setCountryCode(secondaryNumbers[i]);
						break;
					case 2:
						secondaryDialIn.setNumber(secondaryNumbers[i]);
						break;
					default:
						break;
				}
			}
		}
		
		//No billing reference from deserialize
		BillingReferenceManager billingReferenceManager = new BillingReferenceManager(-1);
		
		// The five-argument constructor already installs empty primary and secondary Phones; they
		// are replaced further down.
		RendavoAccount account = new RendavoAccount(name, pin, conferenceID, dialIn, billingReferenceManager);
		account.setOwnerID(ownerID);
		account.setID(id);
		// Integer flags become true only when exactly 1, so any other value, such as 2 or -1,
		// reads as false.
		account.setCallMeFlag(callMeFlag == 1);
		account.setPromptForReference(promptForReferenceFlag == 1);
		account.setPushEnabledFlag(pushEnabledFlag == 1);
		account.setDualPasscodeEnabledFlag(dualPasscodeEnabledFlag == 1);
		// These five are widened to long unchanged, so a value of 2 stays 2.
		account.setSecurityEnabled(Long.valueOf(securityEnabled));
		account.setPacRequired(Long.valueOf(pacRequired));
		account.setPac2Required(Long.valueOf(pac2Required));
		account.setWifiRequired(Long.valueOf(wifiRequired));
		account.setPasswordRequired(Long.valueOf(passwordRequired));
		account.setBackgroundColor(backgroundColor);
		account.setLogoPath(logoPath);
		account.setVoipEnabledFlag(voipEnabled == 1);
		// Branding is inverted: 0 means enabled and any other value disabled, matching serialize,
		// which writes 0 when branding is enabled, so a round trip keeps the flag.
		account.setBrandingEnabled(brandingEnabled == 0 ? true : false);
		account.setPrimaryDialInNumber(primaryDialIn);
		account.setSecondaryDialInNumber(secondaryDialIn);
		account.setWestIDEnabled(westIDEnabled == 1);

		return account;
	}

	/**
	 * Serialize the account to a string.
	 * @param delimiter The delimiter to use to separate tokens.
	 * @return A string that represents the account.
	 */
	public String serialize(String delimiter) {
		// Writes 23 tokens, each followed by the delimiter, so the text also ends with one, in the
		// order deserialize reads them: first name, last name, PIN, conference ID, owner ID,
		// call-me flag, dial-in number, active-account flag, then the remaining flags, background
		// colour, logo path, the two alternate dial-in numbers and finally the west ID flag. The
		// delimiter must not occur inside any value, or token positions shift on reading.
		StringBuilder sb = new StringBuilder();
		
		sb.append(getName().getFirstName()).append(delimiter);
		sb.append(getName().getLastName()).append(delimiter);
		sb.append(getPin()).append(delimiter);
		sb.append(getConferenceID()).append(delimiter);
		// StringBuilder.append writes a null String as the text "null", so an unset owner ID,
		// colour or logo path comes back from deserialize as that four-letter string rather than
		// null.
		sb.append(getOwnerID()).append(delimiter);
		// Boolean flags are written as 1 or 0, the values createUsingValues maps back to true and
		// false.
		sb.append(getCallMeFlag() ? 1 : 0).append(delimiter);
		sb.append(getDialInNumber().toString()).append(delimiter);
		// The active-account token is 1 only when AccountManager has an active account whose
		// numeric ID equals this one's; equals is not used for this match.
		RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
		// Further along this chain branding is written inverted, 0 when enabled, and the three
		// Phones are written through toString; createUsingValues later splits those tokens on
		// "~#".
		sb.append((activeAccount != null 
					&& activeAccount.getID() == getID()) ? 1 : 0).append(delimiter)
				.append(getPromptForReference() ? 1 : 0).append(delimiter)
				.append(getPushEnabledFlag() ? 1 : 0).append(delimiter)
				.append(getDualPasscodeEnabledFlag() ? 1 : 0).append(delimiter)
				.append(getSecurityEnabled()).append(delimiter)
				.append(getPacRequired()).append(delimiter)
				.append(getPac2Required()).append(delimiter)
				.append(getWifiRequired()).append(delimiter)
				.append(getPasswordRequired()).append(delimiter)
				.append(getBackgroundColor()).append(delimiter)
				.append(getLogoPath()).append(delimiter)
				.append(getVoipEnabledFlag() ? 1 : 0).append(delimiter)
				.append(getBrandingEnabled() ? 0 : 1).append(delimiter)
				.append(getPrimaryDialInNumber().toString()).append(delimiter)
				.append(getSecondaryDialInNumber().toString()).append(delimiter)
				.append(getWestIDEnabled() ? 1 : 0).append(delimiter);
		
		return sb.toString();
	}

	/**
	 * Deserialize from a string to an account. 
	 * @param strings The enumeration of strings that represent this account.
	 * @param retArr The first value is set to true if the serialized account was the active account.
	 * @return The account object.
	 * @throws IllegalArgumentException On error.
	 */
	public static RendavoAccount deserialize(Enumeration<String> strings, boolean[] retArr) {
		// Pulls exactly 23 tokens in serialize's order. Running out of tokens turns
		// NoSuchElementException into IllegalArgumentException, but a non-numeric flag token makes
		// Integer.valueOf throw NumberFormatException, which is not caught here. Tokens after the
		// 23rd stay in the enumeration for the caller to read next.
		try {	
			String firstName = strings.nextElement();
			String lastName = strings.nextElement();
			String pin = strings.nextElement();
			String conferenceID = strings.nextElement();
			String ownerID = strings.nextElement();
			String callMeFlag = strings.nextElement();
			String dialInNumber = strings.nextElement();
			// This token only fills retArr[0], so retArr must have at least one element; the
			// returned account records no active state of its own.
			String activeAccountFlag = strings.nextElement(); 
			String promptForReference = strings.nextElement();
			String pushEnabledFlag = strings.nextElement();
			String ddEnabledFlag = strings.nextElement();
			String securityEnabled = strings.nextElement();
			String pacRequired = strings.nextElement();
			String pac2Required = strings.nextElement();
			String wifiRequired = strings.nextElement();
			String passwordRequired = strings.nextElement();
			String backgroundColor = strings.nextElement();
			String logoPath = strings.nextElement();
			String voipEnabledFlag = strings.nextElement();
			String brandingEnabledFlag = strings.nextElement();
			String altPrimaryDialInNumber = strings.nextElement();
			String altSecondaryDialInNumber = strings.nextElement();
			String westIDEnabled = strings.nextElement();
			
			//Override passed value with what's on the account
			retArr[0] = activeAccountFlag.equals("1");
			
			// The numeric tokens are parsed with Integer.valueOf and unboxed; the ID passed is -1,
			// and the billing manager is always a new one built with -1.
			return RendavoAccount.createUsingValues(-1, firstName, lastName, pin, conferenceID, ownerID, dialInNumber, 
					Integer.valueOf(callMeFlag), Integer.valueOf(promptForReference), Integer.valueOf(pushEnabledFlag), 
					Integer.valueOf(ddEnabledFlag), Integer.valueOf(securityEnabled), 
					Integer.valueOf(pacRequired), Integer.valueOf(pac2Required), Integer.valueOf(wifiRequired), 
					Integer.valueOf(passwordRequired), backgroundColor, logoPath, 
					Integer.valueOf(voipEnabledFlag), Integer.valueOf(brandingEnabledFlag), 
					altPrimaryDialInNumber, altSecondaryDialInNumber, Integer.valueOf(westIDEnabled));
			
		} catch (NoSuchElementException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Serialize the account to a string without the pin.
	 * @param delimiter The delimiter to use to separate tokens.
	 * @return A string that represents the account.
	 */
	public String serializeNoPin(String delimiter) {
		// Writes the same tokens as serialize minus the PIN, 22 in all, so the text must be read
		// back with deserializeNoPin; given to deserialize, every field after the last name would
		// shift by one.
		StringBuilder sb = new StringBuilder();
		
		sb.append(getName().getFirstName())
		.append(delimiter).append(getName().getLastName())
		.append(delimiter).append(getConferenceID())
		.append(delimiter).append(getOwnerID()).append(delimiter)
		.append(getCallMeFlag() ? 1 : 0).append(delimiter)
		.append(getDialInNumber().toString()).append(delimiter);
		// Computes the active-account flag the same way serialize does.
		RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
		sb.append((activeAccount != null 
					&& activeAccount.getID() == getID()) ? 1 : 0).append(delimiter)
				.append(getPromptForReference() ? 1 : 0).append(delimiter)
				.append(getPushEnabledFlag() ? 1 : 0).append(delimiter)
				.append(getDualPasscodeEnabledFlag() ? 1 : 0).append(delimiter)
				.append(getSecurityEnabled()).append(delimiter)
				.append(getPacRequired()).append(delimiter)
				.append(getPac2Required()).append(delimiter)
				.append(getWifiRequired()).append(delimiter)
				.append(getPasswordRequired()).append(delimiter)
				.append(getBackgroundColor()).append(delimiter)
				.append(getLogoPath()).append(delimiter)
				.append(getVoipEnabledFlag() ? 1 : 0).append(delimiter)
				.append(getBrandingEnabled() ? 0 : 1).append(delimiter)
				.append(getPrimaryDialInNumber().toString()).append(delimiter)
				.append(getSecondaryDialInNumber().toString()).append(delimiter)
				.append(getWestIDEnabled() ? 1 : 0).append(delimiter);

		return sb.toString();
	}

	/**
	 * Deserialize from a string to an account.  The pin is not a part of this string. 
	 * @param strings The enumeration of strings that represent this account.
	 * @param retArr The first value is set to true if the serialized account was the active account.
	 * @return The account object.
	 * @throws IllegalArgumentException On error.
	 */
	public static RendavoAccount deserializeNoPin(Enumeration<String> strings, boolean[] retArr) {
		// Reads 22 tokens in serializeNoPin's order and passes an empty PIN, so hasPin on the
		// result returns false; missing tokens and bad numbers fail as in deserialize.
		try {	
			String firstName = strings.nextElement();
			String lastName = strings.nextElement();
			String conferenceID = strings.nextElement();
			String ownerID = strings.nextElement();
			String callMeFlag = strings.nextElement();
			String dialInNumber = strings.nextElement();
			String activeAccountFlag = strings.nextElement(); 
			String promptForReference = strings.nextElement();
			String pushEnabledFlag = strings.nextElement();
			String ddEnabledFlag = strings.nextElement();
			String securityEnabled = strings.nextElement();
			String pacRequired = strings.nextElement();
			String pac2Required = strings.nextElement();
			String wifiRequired = strings.nextElement();
			String passwordRequired = strings.nextElement();
			String backgroundColor = strings.nextElement();
			String logoPath = strings.nextElement();
			String voipEnabledFlag = strings.nextElement();
			String brandingEnabledFlag = strings.nextElement();
			String altPrimaryDialInNumber = strings.nextElement();
			String altSecondaryDialInNumber = strings.nextElement();
			String westIDEnabled = strings.nextElement();

			//Override passed value with what's on the account
			retArr[0] = activeAccountFlag.equals("1");
			
			// An empty west ID token is read as "0" before parsing, since Integer.valueOf("")
			// would throw; any other empty flag token still throws NumberFormatException.
			return RendavoAccount.createUsingValues(-1, firstName, lastName, "", conferenceID, ownerID, dialInNumber, 
					Integer.valueOf(callMeFlag), Integer.valueOf(promptForReference), Integer.valueOf(pushEnabledFlag), 
					Integer.valueOf(ddEnabledFlag), Integer.valueOf(securityEnabled), 
					Integer.valueOf(pacRequired), Integer.valueOf(pac2Required), Integer.valueOf(wifiRequired), 
					Integer.valueOf(passwordRequired), backgroundColor, logoPath, 
					Integer.valueOf(voipEnabledFlag), Integer.valueOf(brandingEnabledFlag), 
					altPrimaryDialInNumber, altSecondaryDialInNumber, Integer.valueOf(westIDEnabled.equals("") ? "0" : westIDEnabled));
			
		} catch (NoSuchElementException e) {
			throw new IllegalArgumentException();
		}
	}
}
