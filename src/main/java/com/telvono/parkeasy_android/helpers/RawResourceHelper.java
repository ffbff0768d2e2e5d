package com.telvono.parkeasy_android.helpers;

import android.content.Context;

import com.telvono.parkeasy_android.debug.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceHelper {

    private static final String TAG = "RawResourceHelper";

    /**
     *
     * This method reads text file, packaged inside the application resources
     *
     * @param context - Application Context
     * @param rawTextFileResId - Resource Id of the raw text file to be read
     *
     * @return - String containing the content of text file
     */
    public static String readRawTextFile(Context context, int rawTextFileResId)
    {
        // This stays null unless the whole file was read. Any failure before the final assignment
        // returns null, and an empty file returns "".
        String content = null;

        try {

            InputStream inputStream = context.getResources().openRawResource(rawTextFileResId);
            try{

                // InputStreamReader without a charset decodes with the platform default.
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                try{

                    StringBuilder fileContent = new StringBuilder();
                    String line;
                    // readLine strips line terminators, so a '\n' is appended after each line.
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        fileContent.append(line).append('\n');
                    }
                    content = fileContent.toString();
                }
                finally {
                    bufferedReader.close();
                }
            }
            finally {
                inputStream.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Failed to read from text file: " + rawTextFileResId);
        }
        catch (Throwable e) {
            // any other failure is logged and null is returned
            Log.e(TAG, "Failed to read from text file: " + rawTextFileResId + " " + e);
        }

        return content;
    }
}
