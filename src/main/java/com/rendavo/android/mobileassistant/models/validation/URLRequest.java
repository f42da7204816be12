/*
 * Works out which server URLs the app talks to and turns a request type into its full URL. The
 * URLs and the atlasSSL flag live in static fields shared by every caller. setEnvironment rewrites
 * them from the package name, the envName resource and the "mm.environment" and "mm.docker.host"
 * preferences. Each static getter runs setEnvironment before reading, so a changed preference
 * takes effect on the next call without a separate setup step. commandNameFoRequestType appends a
 * fixed path to the base or push URL, or returns the Eloqua URL alone; instances carry only a
 * request type.
 */
package com.rendavo.android.mobileassistant.models.validation;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobilemeet.BuildConfig;
import com.rendavo.android.mobilemeet.R;

public class URLRequest {

    /**
     * A direct read sees the value left by the last setEnvironment run, while getAtlasSSL
     * recomputes it before returning.
     */
    public static boolean atlasSSL = true;

    /**
     * Per-instance request type, independent of the static URLs; volatile so a type set on one
     * thread is visible to readers on another.
     */
    private volatile RequestURL requestURL;
    /**
     * These hold production values until setEnvironment first runs. The auth and renew fields
     * start at the dev resources, which setEnvironment also restores as its defaults.
     */
    private static String baseURL = AppClass.getInstance().getString(R.string.prodUrl);
    private static String pushURL = AppClass.getInstance().getString(R.string.pushUrlprod);

    private static String westIDAuthURL = AppClass.getInstance().getString(R.string.devAuthUrl);
    private static String westIDRenewURL = AppClass.getInstance().getString(R.string.devRenewUrl);
    /**
     * Stays null until setEnvironment first runs.
     */
    private static String eloquaUrl;

    /**
     * Scratch result shared by all calls to commandNameFoRequestType; that method is synchronized
     * so two concurrent calls cannot return each other's URL.
     */
    private static String requestString;

    /**
     * provides a list of the types of requests for url
     */
    public static enum RequestURL {
        VALIDATION, PARTICIPANT, CONF_INFO, CONF_JOIN_INFO, DIALIN_LIST, ELOQUA, EXCHANGE, EMAIL_TEMPLATE, PUSH_REGISTER,
        PUSH_UNREGISTER, PUSH_UNTAG, PUSH_TAG, PUSH_GET_USER, GET_REGEX, COUNTRY_LIST, GET_WEBROOMS
    }

    public void setRequestType(RequestURL requestType)
    {
        this.requestURL = requestType;
    }

    public RequestURL getRequestType()
    {
        return this.requestURL;
    }

    /**
     * Branch order matters. The package-name checks come first, so beta packages and packages with
     * an empty envName always get production URLs, whatever "mm.environment" holds. A missing
     * preference reads as "mmbat". Only the mmbat, mainbat and final branches set their own auth
     * and renew URLs; the others take the defaults the fields start with.
     */
    public static void setEnvironment()
    {
        String packageName = AppClass.getContext().getPackageName();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());

        String serverEnv;
        if (BuildConfig.USE_WEST_ID){
            serverEnv = sharedPrefs.getString("mm.environment", "mmbat");
        }
        else {
            serverEnv = sharedPrefs.getString("mm.environment", "mmbat");
        }
        String fakeStore = AppClass.getContext().getString(R.string.envName);
        // A missing preference gives the built-in docker host. A saved empty string instead makes
        // the docker branches use the dockerUrl resource.
        String docker = sharedPrefs.getString("mm.docker.host", "https://docker.dev.example/gcc/");
        // The auth and renew URLs start from their defaults, so an environment without its own
        // does not keep the previous environment's.
        westIDAuthURL = AppClass.getInstance().getString(R.string.devAuthUrl);
        westIDRenewURL = AppClass.getInstance().getString(R.string.devRenewUrl);

        // For example, a package name containing both "mobilemeet" and "beta" stops here with
        // production URLs and SSL on, even when "mm.environment" holds "uat".
        if(packageName.contains("mobilemeet") && packageName.contains("beta"))
        {
            baseURL = AppClass.getInstance().getString(R.string.prodUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlReal);
            atlasSSL = true;
        }
        else if(packageName.contains("mobilemeet") && fakeStore.isEmpty())
        {
            baseURL = AppClass.getInstance().getString(R.string.prodUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlReal);
            atlasSSL = true;
        }
        else if(packageName.contains("smartmeet") && packageName.contains("beta"))
        {
            baseURL = AppClass.getInstance().getString(R.string.prodUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlReal);
            atlasSSL = true;
        }
        else if(packageName.contains("smartmeet") && fakeStore.isEmpty())
        {
            baseURL = AppClass.getInstance().getString(R.string.prodUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlReal);
            atlasSSL = true;
        }
        else if(serverEnv.equals("mmbat"))
        {
            baseURL = AppClass.getInstance().getString(R.string.mmbatUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlpreprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);

            westIDAuthURL = AppClass.getInstance().getString(R.string.mmbatAuthUrl);
            westIDRenewURL = AppClass.getInstance().getString(R.string.mmbatRenewUrl);

            atlasSSL = true;
        }
        else if(serverEnv.equals("preprod"))
        {
            baseURL = AppClass.getInstance().getString(R.string.preprodUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);
            atlasSSL = true;
        }

        else if(serverEnv.equals("mainbat"))
        {

            baseURL = AppClass.getInstance().getString(R.string.mainbatUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlpreprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);

            westIDAuthURL = AppClass.getInstance().getString(R.string.devAuthUrl);
            westIDRenewURL = AppClass.getInstance().getString(R.string.devRenewUrl);

            atlasSSL = false;
        }

        else if(serverEnv.equals("minibat"))
        {
            baseURL = AppClass.getInstance().getString(R.string.minibatUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlpreprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);
            atlasSSL = false;
        }

        else if(serverEnv.equals("mplbat"))
        {
            baseURL = AppClass.getInstance().getString(R.string.mplbatUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlpreprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);
            atlasSSL = false;
        }
        else if(serverEnv.equals("uat"))
        {

            baseURL = AppClass.getInstance().getString(R.string.uatUrl);
            pushURL = AppClass.getInstance().getString(R.string.pushUrlpreprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);

            atlasSSL = false;
        }
        else if(serverEnv.equals("dockerbat"))
        {
            if(!docker.isEmpty())
            {
                baseURL = docker;
            }
            else {
                baseURL = AppClass.getInstance().getString(R.string.dockerUrl);
            }
            pushURL = AppClass.getInstance().getString(R.string.pushUrlpreprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);
            atlasSSL = false;
        }
        else {

            if(!docker.isEmpty())
            {
                baseURL = docker;
            }
            else {
                baseURL = AppClass.getInstance().getString(R.string.dockerUrl);
            }
            pushURL = AppClass.getInstance().getString(R.string.pushUrlpreprod);
            eloquaUrl = AppClass.getInstance().getString(R.string.eloquaUrlFake);

            westIDAuthURL = AppClass.getInstance().getString(R.string.mmbatAuthUrl);
            westIDRenewURL = AppClass.getInstance().getString(R.string.mmbatRenewUrl);

            atlasSSL = true;
        }
    }

    /**
     * Each getter re-runs setEnvironment, so every call re-reads the preferences and reflects the
     * latest saved environment.
     */
    public static boolean getAtlasSSL()
    {
        setEnvironment();
        return atlasSSL;
    }
    public static String getBaseUrl()
    {
        setEnvironment();
        return baseURL;
    }

    public static String getPushUrl()
    {
        setEnvironment();
        return pushURL;
    }

    public static String getAuthUrl()
    {
        setEnvironment();
        return westIDAuthURL;
    }
    public static String getRenewUrl()
    {
        setEnvironment();
        return westIDRenewURL;
    }

    /**
     * returns the request url for the specified request type
     */
    public static synchronized String commandNameFoRequestType(RequestURL requestType)
    {
        setEnvironment();
        // All 16 enum values have a case, so requestString is overwritten on every call. A null
        // requestType throws NullPointerException at the switch.
        switch(requestType)
        {
            case VALIDATION:
                requestString=baseURL+"ext_api/gmcauthenticateuser.do";
                break;
            case EXCHANGE:
                requestString=baseURL+"ext_api/exchangeTokens.do";
                break;
            case PARTICIPANT:
                requestString=baseURL+"partLoginAsJSON.do";
                break;
            case DIALIN_LIST:
                requestString=baseURL+"ccapi/getPhoneNumbers.do";
                break;
            case CONF_INFO:
                requestString=baseURL+"getJoinInfoAsJSONAPI.do";
                break;
            case CONF_JOIN_INFO:
                requestString=baseURL+"getJoinInfoAsJSON.do";
                break;
            case ELOQUA:
                // Returned as is, with no base URL prefix.
                requestString=eloquaUrl;
                break;
            case EMAIL_TEMPLATE:
                requestString=baseURL+"ext_api/getemailtemplate.do";
                break;
            case PUSH_REGISTER:
                requestString=pushURL+"device/register";
                break;
            case PUSH_UNREGISTER:
                requestString=pushURL+"device/deregister";
                break;
            case PUSH_UNTAG:
                requestString=pushURL+"user/deltag";
                break;
            case PUSH_TAG:
                requestString=pushURL+"user/addtag";
                break;
            case PUSH_GET_USER:
                requestString=pushURL+"user/get";
                break;
            case GET_REGEX:
                requestString=baseURL+"ext_api/getRegex.do";
                break;
            case COUNTRY_LIST:
                requestString=baseURL+"ext_api/getDialoutCountryList.do";
                break;
            case GET_WEBROOMS:
                requestString = baseURL+"ext_api/getConfCodeByWebroom.do";
        }
      return requestString;
    }
}
