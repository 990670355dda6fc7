/*
 * Event payload naming a share, its type, backend host and size.
 */
package com.kt.io.ncs.events;

import lombok.Data;

@Data
public class CifsAccountPermitted {
    private String shareName;
    private String shareType;
    private String backendHost;
    private int size;
}
