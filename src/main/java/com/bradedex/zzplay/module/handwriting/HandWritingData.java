/*
 * Holds a stroke id list and a readiness flag, neither filled in here, and gives subclasses a
 * helper that reads a raw resource through the application context.
 */
package com.bradedex.zzplay.module.handwriting;

import com.bradedex.zzplay.CiDaoApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HandWritingData {
    private ArrayList<Integer> strokeIds;
    private boolean dataReady;
    public HandWritingData(){
        dataReady = false;
    }

    public ArrayList<Integer> getStrokeIds() {
        return strokeIds;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isSceneComplete(int sceneIndex) {
        return false;
    }

    /**
     * Copies the stream one byte at a time into memory and decodes it with the platform default
     * charset. On an IOException the stack trace is printed and an empty string is returned. The
     * finally block closes the stream again even after the close inside the try.
     */
    protected String readRawText(final int rawId) {
        InputStream inputStream = CiDaoApplication.getAppContext().getResources().openRawResource(rawId);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                outputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            return outputStream.toString();

        } catch (IOException e) {
            e.printStackTrace();

        }finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }        }
        return "";
    }

}
