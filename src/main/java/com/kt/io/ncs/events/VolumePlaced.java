/*
 * Event payload for a placed share: name, type, backend host, size.
 */
package com.kt.io.ncs.events;

import lombok.Data;

@Data
public class VolumePlaced {
    private String shareName;
    private String shareType;
    private String backendHost;
    private int size;
}
