/*
 * Event payload for a removed share, carrying its SVM name, not size.
 */
package com.kt.io.ncs.events;

import lombok.Data;

@Data
public class VolumeRemoved {
    private String shareName;
    private String shareType;
    private String backendHost;
    private String svmName;
}
