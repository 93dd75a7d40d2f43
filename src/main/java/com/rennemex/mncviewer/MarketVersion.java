/*
 * Asks a remote endpoint for the store version of a package and returns it as the task result. The
 * response body is read as one JSON object. When its "success" field is true, the
 * "softwareVersion" string is returned; otherwise the result is "". Any exception, including a
 * "success" value that is not a boolean, makes the result null.
 */
package com.rennemex.mncviewer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MarketVersion extends AsyncTask<String, String, String> {
    String mData = "";
    String mVer = "";
    String packageName;

    @Override
    protected String doInBackground(String... params) {
        try{
            // With several parameters, the last one wins.
            for(String str : params){
                packageName = str;
            }

            // The package name is appended without URL encoding.
            URL url = new URL("https://market.example/api/getMarketVersion.php?packageName=" + packageName);

            //Open a connection to that URL.
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            if(conn == null){
                return null;
            }
            // Only the wait to connect is bounded, at 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            //서버 접속시 응답 코드를 리턴받는다.
            int resCode = conn.getResponseCode();

            // Any other response code leaves mVer empty, so "" is returned.
            if(resCode == HttpURLConnection.HTTP_OK){
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                while(true){
                    line = in.readLine();
                    if(line == null){break;}
                    // Lines are joined without newlines, which JSON parsing does not need.
                    mData = mData + line;
                }

                JSONObject resultJson = new JSONObject(mData);
                boolean success = (boolean)resultJson.get("success");

                if(success){
                    mVer = (String)resultJson.get("softwareVersion");
                }

                in.close();
            }
            conn.disconnect();

        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

        return  mVer;
    }
}
