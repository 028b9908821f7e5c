/*
 * Loads a JSON map of UI strings for the device locale, and translate looks keys up in it. If
 * preferences already hold a file path for LANGUAGE_CODE, the constructor loads that file and
 * stops. Otherwise it queries the Parse Translations class, and checkUpdate compares the newest
 * entry's updatedAt with the stored last-update time. When they are equal, the file already in the
 * app data directory is loaded. When they differ, the chosen entry's Android file is downloaded on
 * a background thread, saved, parsed, and its path and update time are stored. Several failures
 * fall back to the bundled asset named after the locale.
 */
package com.cymeria.mydolphin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HippoTranslation
{
    /**
     * Stays null until a load succeeds; until then translate returns every key unchanged.
     */
    private JSONObject jsonObj;
    private StringBuilder text;
    private File textFile;
    private Context context;
    /**
     * Initial buffer size and growth step, in bytes, used when the server sends no content length.
     */
    private int READ_SIZE = 16384;
    /**
     * url and dest_file_path are shared with the download thread, which reads them when it runs.
     * An empty dest_file_path makes loadFile read the bundled asset.
     */
    private String url = "";
    private String dest_file_path = "";
    /**
     * Set by both downloadFileFromParse and checkUpdate, and read again inside the download
     * callback.
     */
    private ParseFile file = null;
    private ParseQuery<ParseObject> query;
    /**
     * Stored last-update time for this locale, compared with the newest server entry in
     * checkUpdate.
     */
    private Date createdAt;
    /**
     * Read once when the class loads, e.g. "en_US". It keys the stored path and last-update time
     * and names the asset, e.g. "en_US.txt".
     */
    private static String LANGUAGE_CODE = Locale.getDefault().toString();
    /**
     * Query start time, used only to log how long the download took.
     */
    private long testTime;

    public HippoTranslation(Context context)
    {
        this.context = context;

        // A stored path means a file was downloaded and saved earlier, so it is loaded and the
        // server is not asked.
        dest_file_path = getPath(LANGUAGE_CODE);
        if(!dest_file_path.equals(""))
        {
            loadFile(dest_file_path);
            DolphinDataManager.getInstance().setTranslateDownloaded(true);
            return;
        }

        // Must be read before checkUpdate runs, because its callback compares against this value.
        createdAt = getLastUpdate();

        query = ParseQuery.getQuery("Translations");
        query.whereStartsWith("brand", "cymeria");
        // Only the first two characters filter the query, e.g. "en" from "en_US", so regional
        // variants come back too and checkUpdate chooses among them.
        query.whereStartsWith("Local", LANGUAGE_CODE.substring(0, 2));
        Log.e("TRANSLATE", LANGUAGE_CODE.substring(0, 2) + " | " + LANGUAGE_CODE);

        testTime = Calendar.getInstance().getTimeInMillis();
        checkUpdate();
    }

    /**
     * Called from checkUpdate with the chosen entry. A null entry skips the download and loads
     * dest_file_path instead.
     */
    private void downloadFileFromParse(final ParseObject object)
    {
        if(object != null)
        {
            file = (ParseFile) object.get("Android");
            file.getDataInBackground(new GetDataCallback()
            {
                public void done(byte[] data, ParseException e)
                {
                    // The bytes delivered here are not used. On success or error code 100, the
                    // file is fetched again by URL on a separate thread.
                    if(e == null || e.getCode() == 100)
                    {
                        url = file.getUrl();
                        {
                            // Keeps the part of the file URL from "files" onward and puts
                            // PARSE_SERVER in front. A URL ending in files/abc/fr.json becomes
                            // PARSE_SERVER followed by files/abc/fr.json.
                            url = Constants.PARSE_SERVER + url.substring(url.indexOf("files"));
                        }
                        PackageManager packageManager = context.getPackageManager();
                        dest_file_path = context.getPackageName();
                        try
                        {
                            PackageInfo pInfo = packageManager.getPackageInfo(dest_file_path, 0);
                            // The file goes into the app's private data directory under the Parse
                            // file's own name. If the package lookup fails, the path stays as the
                            // bare package name.
                            dest_file_path = pInfo.applicationInfo.dataDir;
                            dest_file_path = dest_file_path + "/" + file.getName();
                        }
                        catch(PackageManager.NameNotFoundException e1)
                        {
                            LogUtil.w("Error Package name not found " + e1);
                        }
                        Thread downloadThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                downloadFile(url, dest_file_path);
                                // The update time is kept only once the file is stored, so a
                                // failed download is tried again at the next start.
                                if(getPath(LANGUAGE_CODE).equals(dest_file_path))
                                    setLastUpdate(object.getUpdatedAt());
                            }
                        });
                        downloadThread.start();
                    }
                    else
                        LogUtil.e("error during download Translation from Parse");
                }
            });
        }
        else
        {
            loadFile(dest_file_path);
        }
    }

    private void downloadFile(final String downloadURL, final String fileName)
    {
        try
        {
            File destFile = new File(fileName);
            URL url = new URL(downloadURL);
            URLConnection conn = url.openConnection();
            DataInputStream stream = new DataInputStream(conn.getInputStream());

            int contentLength = conn.getContentLength();
            byte buffer[] = null;

            // With no length, the buffer grows by READ_SIZE each time it fills. A 40000-byte body
            // fills 16384, grows to 32768, fills again, grows to 49152, then reads 7232 more bytes
            // before read returns -1.
            if(contentLength == -1)
            {
                buffer = new byte[READ_SIZE];
                int off = 0;
                int bytesRead = -1;
                int leftToRead = buffer.length;

                while((leftToRead > 0) && ((bytesRead = stream.read(buffer, off, leftToRead)) >= 0))
                {
                    off += bytesRead;
                    leftToRead -= bytesRead;

                    // buffer full: grow it and keep reading
                    if(leftToRead == 0)
                    {
                        leftToRead = READ_SIZE;
                        byte newbuf[] = new byte[buffer.length + READ_SIZE];
                        System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
                        buffer = newbuf;
                    }
                }

                // The loop ends only when read returns -1, so this trim always runs on that branch
                // and cuts the buffer to the off bytes actually read (40000 in the example).
                if(bytesRead < 0)
                {
                    bytesRead = 0;
                    byte newbuf[] = new byte[off];
                    System.arraycopy(buffer, 0, newbuf, 0, off);
                    buffer = newbuf;
                }
            }
            else
            {
                // With a known length, the buffer is exactly that size. readFully throws if the
                // stream ends early, which reaches the outer catch and the asset fallback.
                buffer = new byte[contentLength];
                stream.readFully(buffer);
            }

            stream.close();
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(destFile));
            fos.write(buffer);
            fos.flush();
            fos.close();

            // Storing the path here is what lets the download thread find getPath equal to
            // dest_file_path and then save the update time.
            setPath(LANGUAGE_CODE, fileName);
            text = new StringBuilder();
            try
            {
                textFile = new File(fileName);
                BufferedReader br = new BufferedReader(new FileReader(textFile));
                String line;
                while((line = br.readLine()) != null)
                {
                    text.append(line);
                    text.append('\n');
                }

                br.close();
                jsonObj = new JSONObject(text.toString());

                LogUtil.e("YS translation downloaded: " + text.toString());

                long curTime = Calendar.getInstance().getTimeInMillis();
                LogUtil.e(curTime - testTime + "");
                if(jsonObj != null)
                {
                    DolphinDataManager.getInstance().setTranslateDownloaded(true);
                    Log.d("TRANSLATE", "JSON != null");
                }
                else
                {
                    Log.d("TRANSLATE", "JSON == null");
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();

                // Text that is not valid JSON still marks translation as done, and jsonObj keeps
                // its earlier value.
                DolphinDataManager.getInstance().setTranslateDownloaded(true);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            // Any failure from connecting through writing the file lands here before setPath runs,
            // so no path is stored and the bundled asset is loaded instead.
            LogUtil.e("error during download Translation: " + e);
            loadFile("");
            DolphinDataManager.getInstance().setTranslateDownloaded(true);
        }
    }

    /**
     * Runs the query built in the constructor, then chooses between the local file, a download and
     * the bundled asset.
     */
    public void checkUpdate()
    {
        query.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> collection, ParseException e)
            {
                if(e == null)
                {
                    if(collection.size() > 0)
                    {
                        // Sorted ascending by updatedAt, so the last element is the newest entry.
                        Collections.sort(collection, new Comparator<ParseObject>()
                        {
                            @Override
                            public int compare(ParseObject lhs, ParseObject rhs)
                            {
                                return lhs.getUpdatedAt().compareTo(rhs.getUpdatedAt());
                            }
                        });

                        // Equal times mean the newest entry was downloaded before, and its file is
                        // looked for in the data directory under the Parse file name.
                        if(createdAt.equals(collection.get(collection.size() - 1).getUpdatedAt()))
                        {
                            dest_file_path = context.getPackageName();
                            PackageManager packageManager = context.getPackageManager();
                            try
                            {
                                PackageInfo pInfo = packageManager.getPackageInfo(dest_file_path, 0);
                                dest_file_path = pInfo.applicationInfo.dataDir;
                                file = (ParseFile) collection.get(collection.size() - 1).get("Android");
                                dest_file_path = dest_file_path + "/" + file.getName();
                            }
                            catch(PackageManager.NameNotFoundException e1)
                            {
                                LogUtil.w("Error Package name not found " + e1);
                            }
                            loadFile(dest_file_path);
                            DolphinDataManager.getInstance().setTranslateDownloaded(true);
                        }
                        else
                        {
                            // Picks the last entry whose Local equals the full locale, e.g.
                            // "fr_FR" over "fr". With no exact match, index stays 0, which is the
                            // oldest entry after sorting.
                            int index = 0;

                            for(int i = 0; i < collection.size(); i++)
                            {
                                if(LANGUAGE_CODE.equals(collection.get(i).getString("Local")))
                                    index = i;
                            }
                            downloadFileFromParse(collection.get(index));
                        }
                    }
                    else
                    {
                        // nothing on the server for this language: the bundled asset
                        loadFile(dest_file_path);
                        DolphinDataManager.getInstance().setTranslateDownloaded(true);
                    }
                }
                else
                {
                    // On a query error dest_file_path is still "" from the constructor, so the
                    // bundled asset is loaded.
                    loadFile(dest_file_path);
                    DolphinDataManager.getInstance().setTranslateDownloaded(true);
                }
            }
        });
    }

    /**
     * An empty name reads the asset LANGUAGE_CODE + ".txt" and any other name reads a file on
     * disk. Either way the text is read line by line and parsed as one JSON object.
     */
    private void loadFile(String fileName)
    {
        text = new StringBuilder();
        textFile = new File(fileName);
        try
        {
            BufferedReader br;
            if(fileName.equals(""))
            {
                br = new BufferedReader(new InputStreamReader(context.getAssets().open(LANGUAGE_CODE + ".txt")));
            }
            else
            {
                br = new BufferedReader(new FileReader(textFile));
            }
            String line;
            while((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }

            br.close();
            jsonObj = new JSONObject(text.toString());
        }
        catch(Exception e)
        {
            // On any failure jsonObj keeps its earlier value, which is null if nothing was loaded
            // yet, and the flag is still set.
            e.printStackTrace();

            DolphinDataManager.getInstance().setTranslateDownloaded(true);
        }
    }

    /**
     * Returns the key itself when nothing is loaded or the key is missing. The Info & Links label,
     * plain or HTML-escaped, is built from two entries: with Info mapped to "Infos" and no Links
     * entry, the result is "Infos & Links".
     */
    public String translate(String key)
    {
        if(jsonObj == null)
            return key;
        if(key.equalsIgnoreCase("Info & Links") || key.equalsIgnoreCase("Info &amp; Links"))
            return jsonObj.optString("Info", "Info") + " & " + jsonObj.optString("Links", "Links");
        else
            return jsonObj.optString(key, key);
    }

    /**
     * Stores the path under LANGUAGE_CODE, the same key that getPath is called with in this class.
     */
    private void setPath(String locale, String path)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(LANGUAGE_CODE, path).apply();
    }

    /**
     * Returns "" when nothing is stored, which the constructor and loadFile treat as no downloaded
     * file.
     */
    private String getPath(String locale)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(locale, "");
    }

    /**
     * Saved as milliseconds under "LAST_UPDATE_" plus the locale, e.g. LAST_UPDATE_en_US.
     */
    private void setLastUpdate(Date date)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong("LAST_UPDATE_" + LANGUAGE_CODE, date.getTime()).apply();
    }

    /**
     * A missing value gives 0, the epoch, so checkUpdate treats the newest entry as new unless its
     * updatedAt is also the epoch.
     */
    private Date getLastUpdate()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long date = sp.getLong("LAST_UPDATE_" + LANGUAGE_CODE, 0);
        return new Date(date);
    }

    /**
     * Acts only for the locale string "iw_IL": it builds a Locale from that string, makes it the
     * default, and applies it as the locale and layout direction of the app resources.
     */
    private void setRtlSupportIfNeeded()
    {
        if(!LANGUAGE_CODE.equals("iw_IL"))
            return;
        else
        {
            Locale locale = new Locale(LANGUAGE_CODE);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
