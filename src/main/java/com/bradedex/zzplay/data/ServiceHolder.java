package com.bradedex.zzplay.data;

public class ServiceHolder {
    private static e.k.a.c.n_2 service = null;

    /**
     * Creates the instance on the first call, then keeps returning that same one.
     */
    public static e.k.a.c.n_2 getService(){
        if (service == null){
            service = new e.k.a.c.n_2();
        }
        return service;
    }
}
