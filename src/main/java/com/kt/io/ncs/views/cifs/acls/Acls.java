package com.kt.io.ncs.views.cifs.acls;

import java.util.List;

import lombok.Data;

@Data
public class Acls {
    /**
     * Null rather than empty when the share has no ACL entries.
     */
    private List<String> userIds;
}
