package com.kt.io.ncs.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

// one storage cluster, keyed by the backendHost of the events
@Data
@Entity
public class BackendInfo {
    /**
     * This must equal an event's backendHost exactly, or the lookup finds no row.
     */
    @Id
    private String hostName;
    private String restUrl;
    private String restUser;
    private String restPassword;
    private String sshDestination;
    private String sshPassword;
}
