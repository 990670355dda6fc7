/*
 * Looks up volumes on a storage cluster by name or uuid over its REST API. It returns the volume
 * uuid, or the name or uuid of its SVM, and null when nothing matches.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfoRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShareService {

    /**
     * fields=svm requests the svm object, so the name lookup and the uuid lookup both read from
     * one query shape.
     */
    private static final String VOLUME_BY_UUID = "/api/storage/volumes?uuid={uuid}&fields=svm";

    @Autowired BackendInfoRepository backendInfoRepository;

    private BackendInfoObject backend(String hostName) {
        return new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
    }

    public String shareIdGetByName(String shareName, String hostName) {
        return backend(hostName).firstRecordField("/uuid", "/api/storage/volumes?name={name}", shareName);
    }

    public String svmNameGetByShareId(String shareUuid, String hostName) {
        return backend(hostName).firstRecordField("/svm/name", VOLUME_BY_UUID, shareUuid);
    }

    public String svmIdGetByShareId(String shareUuid, String hostName) {
        return backend(hostName).firstRecordField("/svm/uuid", VOLUME_BY_UUID, shareUuid);
    }
}
