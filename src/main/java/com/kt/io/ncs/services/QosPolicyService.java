/*
 * Creates, finds, resizes, attaches and deletes QoS policies on a storage cluster over its REST
 * API, building a new client from the host's BackendInfo on each call. Policies carry the share's
 * name, so policyIdGet finds what policyMaker created. policyMaker and policyModify both take the
 * limit from fixed().
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfoRepository;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class QosPolicyService {

    @Autowired BackendInfoRepository backendInfoRepository;

    @Autowired Environment environment;

    private BackendInfoObject backend(String hostName) {
        return new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
    }

    // the policy's limit: the share's size times the IOPS per GB of its share type
    private Map<String, Integer> fixed(String shareType, int size) {
        // Example: size 20 with qos.iops-per-gb.standard set to 10 gives 200 IOPS. A share type
        // without that property throws IllegalStateException.
        int iopsPerGb = environment.getRequiredProperty("qos.iops-per-gb." + shareType, Integer.class);
        return Map.of("max_throughput_iops", size * iopsPerGb);
    }

    public String policyMaker(String svmUuid, String shareName, String shareType, int size, String hostName) {
        Map<String, Object> policy = Map.of("name", shareName, "svm", Map.of("uuid", svmUuid), "fixed", fixed(shareType, size));
        return backend(hostName).getRestTemplate().postForObject("/api/storage/qos/policies", policy, String.class);
    }

    public String policyIdGet(String shareName, String hostName) {
        return backend(hostName).firstRecordField("/uuid", "/api/storage/qos/policies?name={name}", shareName);
    }

    public void patchQosVolume(String shareUuid, String policyUuid, String hostName) {
        // The policy uuid nested as qos.policy.uuid in the volume PATCH body attaches the policy
        // to that volume.
        Map<String, Object> volume = Map.of("qos", Map.of("policy", Map.of("uuid", policyUuid)));
        backend(hostName).getRestTemplate().patchForObject("/api/storage/volumes/{uuid}", volume, String.class, shareUuid);
    }

    public void policyModify(String policyUuid, String shareType, int size, String hostName) {
        backend(hostName).getRestTemplate().patchForObject("/api/storage/qos/policies/{uuid}",
                Map.of("fixed", fixed(shareType, size)), String.class, policyUuid);
    }

    public void policyRemove(String policyUuid, String hostName) {
        backend(hostName).getRestTemplate().delete("/api/storage/qos/policies/{uuid}", policyUuid);
    }
}
