/*
 * Reads and changes CIFS shares, local users and share ACLs on a storage cluster over its REST
 * API. Each method looks up the host's BackendInfo and builds a fresh BackendInfoObject, so calls
 * share no state. cifsShareList first resolves a share to its SVM uuid, and cifsPermissionOperator
 * resolves the SVM name to its uuid before posting.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CifsAccountService {

    private static final String SHARES = "/api/protocols/cifs/shares";

    @Autowired BackendInfoRepository backendInfoRepository;

    /**
     * For an unknown host, findBackendInfo returns null and the BackendInfoObject constructor then
     * throws NullPointerException.
     */
    private BackendInfoObject backend(String hostName) {
        return new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
    }

    public String svmUuidGetByName(String svmName, String hostName) {
        return backend(hostName).firstRecordField("/uuid", "/api/svm/svms?name={name}", svmName);
    }

    public ArrayList<String> cifsShareListBySvmUuid(String svmUuid, String hostName) {
        ArrayList<String> shareNames = new ArrayList<>();
        backend(hostName).records(SHARES + "?svm.uuid={uuid}", svmUuid).forEach(share -> shareNames.add(share.path("name").asText()));
        return shareNames;
    }

    // the CIFS shares of the SVM that holds the share
    public ArrayList<String> cifsShareList(String shareName, String hostName) {
        String svmUuid = backend(hostName).firstRecordField("/svm/uuid", SHARES + "?name={name}", shareName);
        // If the share is not found, firstRecordField gives null and the result is an empty list,
        // with no second query.
        return svmUuid == null ? new ArrayList<>() : cifsShareListBySvmUuid(svmUuid, hostName);
    }

    public String cifsAccountRemoveAll(String svmName, String hostName) throws IOException {
        BackendInfoObject backend = backend(hostName);
        StringBuilder response = new StringBuilder();
        for (JsonNode user : backend.records("/api/protocols/cifs/local-users?svm.name={name}", svmName)) {
            // Each user is deleted by its SVM uuid and SID, adding one "removed <name>" line; an
            // SVM with no users returns an empty string.
            backend.getRestTemplate().delete("/api/protocols/cifs/local-users/{svm}/{sid}", user.at("/svm/uuid").asText(), user.path("sid").asText());
            response.append("removed ").append(user.path("name").asText()).append('\n');
        }
        return response.toString();
    }

    public Acls localUserInfo(String shareName, String hostName) throws IOException {
        Acls acls = new Acls();
        JsonNode entries = backend(hostName).records(SHARES + "?name={name}&fields=acls", shareName).path(0).path("acls");
        // userIds stays null when the share is missing or has no ACL entries, so callers get null
        // rather than an empty list.
        if (entries.size() > 0) {
            acls.setUserIds(new ArrayList<>());
            entries.forEach(acl -> acls.getUserIds().add(acl.path("user_or_group").asText()));
        }
        return acls;
    }

    public void cifsPermissionOperator(String svmName, String shareName, String userId, String hostName) throws IOException, InterruptedException {
        // Every grant is full_control with type windows; the SVM uuid lookup adds a GET before the
        // POST.
        Map<String, String> acl = Map.of("user_or_group", userId, "permission", "full_control", "type", "windows");
        backend(hostName).getRestTemplate().postForObject(SHARES + "/{svm}/{share}/acls", acl, String.class,
                svmUuidGetByName(svmName, hostName), shareName);
    }
}
