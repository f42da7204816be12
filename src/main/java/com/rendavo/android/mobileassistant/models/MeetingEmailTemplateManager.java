/*
 * Fetches the offline meeting invitation email template from a server, fills it in for the device
 * language and caches the result in a file in the app cache directory. buildTemplate sends a
 * blocking POST on a worker thread; on success it either reuses the cached text, when the server's
 * last-modified value and the language match the cache, or calls populateTemplate, which picks the
 * template, substitutes tokens, strips sections and writes the cache through save. All state lives
 * in static fields shared by every call, and getTemplate returns the text left by the last build.
 * Errors inside the worker thread are logged, not thrown to the caller.
 */
package com.rendavo.android.mobileassistant.models;

import android.util.Base64;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.validation.URLRequest;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.MMHttpClientPinned;
import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import daldario.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class MeetingEmailTemplateManager
{
    private static final  String DEFAULT_LANG        = "en";
    private static final  String START_DETAILS       = "%MM_START_DETAIL";
    private static final  String END_DETAILS         = "%MM_END_DETAIL";
    /**
     * Upper-case language code of the last build, e.g. "EN"; populateTemplate compares it exactly
     * to the lang values of templates and tokens.
     */
    private static String langCode;
    /**
     * Resolved once, when the class loads.
     */
    private static String url                        = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.EMAIL_TEMPLATE);
    /**
     * Arrays from the last successful response; populateTemplate reads them.
     */
    private static       JSONArray templates;
    private static       JSONArray tokens;
    private static       JSONArray sections;
    private static       String encoding;
    private static       String lastModified;
    /**
     * Filled by getLastModified from the cache file.
     */
    private static       String diskLastModified;
    private static       String diskTemplate;
    // Language of the template this process last cached; null until save() runs.
    private static       String cacheLang;
    /**
     * Result of the last build; null after a response that is not valid JSON, and unchanged after
     * a failed request or a non-zero status code.
     */
    private static       String templateToSend;
    /**
     * Status code and error text of the last response; "0" means success.
     */
    private static       String scode;
    private static       String errmsg;

    private static final String TAG = "MMEmailService";
    private static final String FILE_NAME = "EmailTemplate";
    private static MeetingEmailTemplateManager m_instance = null;
    protected MeetingEmailTemplateManager() {}

    /**
     * Lazily creates the single instance; the class keeps all its state in static fields, so the
     * instance itself holds none.
     */
    public static synchronized MeetingEmailTemplateManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new MeetingEmailTemplateManager();
        }

        return m_instance;
    }

    /**
     * ValidationManager's token data supplies the session ID sent as room and the email token sent
     * as authToken. The caller's thread blocks until the request finishes, because the worker
     * thread is joined at once.
     */
    public static void buildTemplate(final String token) throws JSONException, IOException, InterruptedException
    {
        //determine language
        String language = Locale.getDefault().getLanguage();
        // An empty locale language falls back to "en"; either way the code is upper-cased, so a
        // French device gives "FR" and the fallback gives "EN".
        langCode = (language.equals("")) ? DEFAULT_LANG : Locale.getDefault().getLanguage();
        langCode = langCode.toUpperCase();
        ValidationManagerResponse response = ValidationManager.getInstance().getTokenData(token);

        try
        {
            JSONObject tempObj = new JSONObject();
            tempObj.put("lang", langCode);
            tempObj.put("lastmodified", "-1");
            tempObj.put("locale", "");
            tempObj.put("templateformat", "txt");
            tempObj.put("templateid", "-1");
            tempObj.put("templatetype", "OFFLINE_INVITATION_MM");

            JSONArray requestedTemplates = new JSONArray();
            requestedTemplates.put(tempObj);

            Map<String, Object> params = new HashMap<String, Object>();

            params.put("lastmodified", "-1");
            params.put("room", response.getSessionIdString());
            params.put("templates", requestedTemplates);

            JSONObject tempJSON = new JSONObject(params);

            String emailToken = response.getEmailTokenString();

            String jsonString = (!(tempJSON instanceof JSONObject) ? tempJSON.toString() : JSONObjectInstrumentation.toString((JSONObject) tempJSON));
            byte[]  bytes = jsonString.getBytes();

            // Base64.DEFAULT puts line breaks in long output, so they are stripped before the text
            // is URL-encoded into the json query parameter; the POST has no body and all data
            // travels in the URL.
            String  encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

            String URL = url + "?authToken=" + URLEncoder.encode(emailToken, "UTF-8") + "&json=" + URLEncoder.encode(encoded.replaceAll("\n", ""), "UTF-8");
            URL = URL.replaceAll("\n", "");

            final HttpPost post = new HttpPost(URL);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            post.setHeader("Accept", "*/*");

            // Runs the network call off the calling thread; exceptions inside run are caught and
            // logged there, so none reach buildTemplate.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run()
                {
                    HttpClient client = new MMHttpClientPinned();
                    try
                    {
                        HttpResponse resp;
                        resp = (!(client instanceof HttpClient) ? client.execute(post) : ApacheInstrumentation.execute((HttpClient)client, post));

                        BufferedReader stream = null;
                        try
                        {
                            stream = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            throw e;
                        }
                        catch (IllegalStateException e)
                        {
                            throw e;
                        }
                        catch (IOException e)
                        {
                            throw e;
                        }

                        String line = "";
                        StringBuilder builder = new StringBuilder();
                        try
                        {
                            synchronized(this)
                            {
                                // Reads the whole body, adding a newline after each line.
                                while ((line = stream.readLine()) != null)
                                {
                                    builder.append(line).append("\n");
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            throw e;
                        }
                        finally
                        {
                            stream.close();
                        }

                        JSONObject jsonResponse = null;
                        try
                        {
                            // A body that is not JSON clears templateToSend and ends the thread;
                            // the finally block still shuts the client down.
                            jsonResponse = JSONObjectInstrumentation.init(builder.toString());
                        }
                        catch (Exception e)
                        {
                            Logger.defaultLogger.logThrown(e);
                            templateToSend = null;
                            return;
                        }

                        // A missing scode or errmsg throws JSONException, which is logged below
                        // like a non-zero code.
                        scode = jsonResponse.getString("scode");
                        errmsg = jsonResponse.getString("errmsg");

                        // Any code other than "0" becomes a JSONException that is only logged,
                        // leaving templateToSend as the previous build left it.
                        if (!scode.equals("0"))
                        {
                            String message = "Failed: Request returned and error code.  code: " + scode
                                    + "  err: " + errmsg;
                            Log.d(TAG, message);
                            throw new JSONException(message);
                        }
                        else
                        {
                            // The response fields replace the static arrays before the cache
                            // check, so populateTemplate works on this response.
                            encoding = jsonResponse.getString("encoding");
                            lastModified = jsonResponse.getString("lastmodified");
                            templates = jsonResponse.getJSONArray("templates");
                            tokens = jsonResponse.getJSONArray("tokens");
                            sections = jsonResponse.getJSONArray("sections");

                            // getLastModified must run before diskTemplate is used, because it
                            // loads diskTemplate from the cache file. It returns "" when there is
                            // no cache file, so any server value then forces a rebuild. So does a
                            // language other than the one this process cached the template in.
                            if (lastModified.equals(getLastModified()) && langCode.equals(cacheLang))
                            {
                                templateToSend = diskTemplate;
                            }
                            else
                            {
                                populateTemplate();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // IO and JSON errors, including those from populateTemplate and the cache
                        // file, end here and are only logged.
                        try
                        {
                            throw e;
                        }
                        catch (IOException io)
                        {
                            Logger.defaultLogger.logThrown(e);
                        }
                    }
                    catch (JSONException e)
                    {
                        try
                        {
                            throw e;
                        }
                        catch (JSONException je)
                        {
                            Logger.defaultLogger.logThrown(e);
                        }
                    }
                    finally
                    {
                        // The client's connections are shut down whether or not the request or the
                        // read failed.
                        client.getConnectionManager().shutdown();
                    }
                }
            });

            t.start();
            t.join();
        }
        catch (JSONException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            throw e;
        }
    }

    public static String getTemplate()
    {
        return templateToSend;
    }

    /**
     * Builds templateToSend from the latest response in four passes (template choice, token
     * substitution, section rules, details block), then caches it.
     */
    private synchronized static void populateTemplate() throws JSONException, IOException
    {
        //find the correct language if available
        for (int i = 0; i < templates.length(); i++)
        {
            //use the en template unless a template for the system language is found
            if ("en".equalsIgnoreCase(templates.getJSONObject(i).getString("lang")))
            {
                // An entry whose lang is "en" in any case becomes the fallback text, kept only if
                // no later match for the device language replaces it. E.g. with langCode "FR" and
                // entries EN then FR, the EN text is set first and FR overwrites it and ends the
                // loop; if FR comes first, the loop stops before reaching EN.
                byte[] b = Base64.decode(templates.getJSONObject(i).getString("template"), Base64.DEFAULT);

                try
                {
                    templateToSend = new String(b, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    throw e;
                }

            }

            //template for the system language
            if (langCode.equals(templates.getJSONObject(i).getString("lang")) && !langCode.equalsIgnoreCase(DEFAULT_LANG))
            {
                // The device-language match is exact against the upper-case langCode and skipped
                // for EN, so an English device never leaves the loop early and the last "en" entry
                // wins.
                byte[] b = Base64.decode(templates.getJSONObject(i).getString("template"), Base64.DEFAULT);
                try
                {
                    templateToSend = new String(b, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    throw e;
                }

                break;
            }
        }

        //populate tokens in language file
        for (int j = 0; j < tokens.length(); j++)
        {

            // Only tokens for the exact device language are applied; each replaces every
            // occurrence of its name with its Base64-decoded value.
            if (langCode.equals(tokens.getJSONObject(j).getString("lang")))
            {
                String name = tokens.getJSONObject(j).getString("name");

                String value;
                byte[] b = Base64.decode(tokens.getJSONObject(j).getString("value"), Base64.DEFAULT);

                try
                {
                    value = new String(b, "UTF-8");
                    templateToSend = templateToSend.replace(name, value);
                }
                catch (UnsupportedEncodingException e)
                {
                    throw e;
                }
            }
        }

        //modify the message based on the templates rules
        for (int k = 0; k < sections.length(); k++)
        {
            String startToken = sections.getJSONObject(k).getString("start");
            String endToken = sections.getJSONObject(k).getString("end");

            //section state 1 - remove the tokens together with the text between them
            if (sections.getJSONObject(k).getInt("state") == 1)
            {
                // State 1 removes the first start-to-end block with its markers, then any markers
                // left over; e.g. "A[s]B[e]C" becomes "AC". State 0 below keeps the inner text,
                // giving "ABC", and any other state leaves the section untouched.
                String sub = StringUtils.substringBetween(templateToSend, startToken, endToken);
                if (sub != null)
                {
                    templateToSend = StringUtils.replaceOnce(templateToSend, startToken + sub + endToken, "");
                }

                templateToSend = templateToSend.replace(startToken, "");
                templateToSend = templateToSend.replace(endToken, "");
            }

            //section state 0 - remove only the tokens, keeping the text between them
            if (sections.getJSONObject(k).getInt("state") == 0)
            {
                templateToSend = templateToSend.replace(startToken, "");
                templateToSend = templateToSend.replace(endToken, "");
            }
        }

        //remove any sections of meeting details and tokens not used.
        String sub = StringUtils.substringBetween(templateToSend, START_DETAILS, END_DETAILS);

        // The meeting-details block is handled like a state 1 section: the first block between the
        // two detail markers is cut, then any stray markers are removed.
        if (sub != null)
        {
            templateToSend = StringUtils.replaceOnce(templateToSend, START_DETAILS + sub + END_DETAILS, "");
        }

        templateToSend = templateToSend.replace(START_DETAILS, "");
        templateToSend = templateToSend.replace(END_DETAILS, "");

        try
        {
            // Writes the finished text to the cache and records the language, so the next build
            // with the same last-modified value and language can skip this method.
            save();
        }
        catch (IOException e)
        {
            throw e;
        }

    }

    /**
     * Overwrites the cache file with a JSON object holding lastmodified and template.
     */
    private synchronized static void save() throws IOException, JSONException
    {
        JSONObject obj = new JSONObject();
        obj.put("lastmodified", lastModified);
        obj.put("template", templateToSend);
        File cacheDir = AppClass.getInstance().getCacheDir();
        File cache = new File(cacheDir, FILE_NAME);
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(cache);
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }

        try
        {
            String jsonString = (!(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj));
            fos.write(jsonString.getBytes());
        }
        finally
        {
            if (fos != null)
            {
                fos.flush();
                fos.close();
            }
        }
        // Set only after the write succeeds; a failed write throws first and leaves cacheLang at
        // its earlier value.
        cacheLang = langCode;
    }

    /**
     * Returns "" when the cache file does not exist; otherwise loads the stored last-modified
     * value and template into diskLastModified and diskTemplate and returns the former.
     */
    private synchronized static String getLastModified() throws IOException, JSONException
    {
        File cacheDir = AppClass.getInstance().getCacheDir();
        File cache = new File(cacheDir, FILE_NAME);
        FileInputStream fis;

        try
        {
            fis = new FileInputStream(new File(cacheDir, FILE_NAME));
        }
        catch (FileNotFoundException e)
        {
            return "";
        }

        // The buffer is sized to the file length and decoded with the default charset, matching
        // the getBytes() used in save.
        byte[] buffer = new byte[(int) cache.length()];

        try
        {
            fis.read(buffer);
            JSONObject obj = JSONObjectInstrumentation.init(new String(buffer));
            // A file without these keys throws JSONException, which the worker thread logs.
            diskLastModified = obj.getString("lastmodified");
            diskTemplate = obj.getString("template");
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // Closes the stream even when reading or parsing fails.
            fis.close();
        }

        return diskLastModified;
    }
}
