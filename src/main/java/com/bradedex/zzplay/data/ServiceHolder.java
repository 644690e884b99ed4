/*
 * Shares one WordService, created on the first getService call.
 */
package com.bradedex.zzplay.data;

public class ServiceHolder {
    private static WordService service = null;

    public static WordService getService(){
        if (service == null){
            service = new WordService();
        }
        return service;
    }
}
