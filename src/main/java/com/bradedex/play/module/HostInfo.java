/*
 * Holds a host's numeric id, name and host string as public fields set by the constructor.
 */
package com.bradedex.play.module;

public class HostInfo {
    public HostInfo(int host_id, String host_name, String host) {
        this.hostId = host_id;
        this.hostName = host_name;
        this.host = host;
    }
    public int hostId;
    public String host;
    public String hostName;
}
