/*
 * Integration tests that send typed JSON events through the Spring Cloud Stream test binder and
 * then poll the cluster's REST API until the expected state appears. Each test saves a BackendInfo
 * row, builds SVMs, volumes, shares, users and policies directly over REST, and sends events whose
 * "type" header selects the handling. Two tests call VolumeConfigService directly instead.
 */
package com.kt.io.ncs.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.entity.BackendInfo;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.services.VolumeConfigService;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.web.client.RestTemplate;

// Events go to the "input" binding through the test binder; the storage cluster is the stand-in in stubs/ontap.
@SpringBootTest
@Import(TestChannelBinderConfiguration.class)
class KafkaListenerTest {

    static final String HOST = "test-cluster";
    static final String PASSWORD = "netapp123";
    static final String VOLUMES = "/api/storage/volumes", POLICIES = "/api/storage/qos/policies", SHARES = "/api/protocols/cifs/shares",
            USERS = "/api/protocols/cifs/local-users";
    /**
     * Sets up and inspects the cluster directly, bypassing the application, with the same root URI
     * and credentials as the saved BackendInfo.
     */
    static final RestTemplate cluster = new RestTemplateBuilder().rootUri("http://127.0.0.1:8888").basicAuthentication("admin", PASSWORD).build();

    @Autowired InputDestination input;
    @Autowired BackendInfoRepository backendInfoRepository;
    @Autowired VolumeConfigService volumeConfigService;

    // names of this run, so that runs against one stand-in don't meet
    final String id = Long.toString(System.nanoTime(), 36);

    /**
     * Runs before each test so the application can find HOST; save overwrites a row with the same
     * host name.
     */
    @BeforeEach
    void backend() {
        backend(HOST, PASSWORD);
    }

    void backend(String hostName, String sshPassword) {
        BackendInfo backend = new BackendInfo();
        backend.setHostName(hostName);
        backend.setRestUrl("http://127.0.0.1:8888");
        backend.setRestUser("admin");
        backend.setRestPassword(PASSWORD);
        backend.setSshDestination("ssh://admin@127.0.0.1:2222");
        // The SSH password is the only field that differs between the two hosts the tests save.
        backend.setSshPassword(sshPassword);
        backendInfoRepository.save(backend);
    }

    void send(String type, String shareName, String more) {
        // Example: send("QosModified","s",",'size':30") gives
        // {"shareName":"s","shareType":"standard","backendHost":"test-cluster","size":30}. A
        // shareType in more repeats the key, and the premium assertion expects the later value to
        // win.
        String event = "{'shareName':'%s','shareType':'standard','backendHost':'%s'%s}".formatted(shareName, HOST, more).replace('\'', '"');
        // The "type" header is all that tells event kinds apart; the QoS test sends an unknown
        // type and expects no change.
        input.send(MessageBuilder.withPayload(event.getBytes()).setHeader("type", type).build(), "ncs-storage-events");
    }

    static JsonNode records(String uri, Object... values) {
        return cluster.getForObject(uri, JsonNode.class, values).path("records");
    }

    static void post(String uri, String json) {
        cluster.postForObject(uri, json.replace('\'', '"'), String.class);
    }

    // an SVM os_<name><id> (uuid <name><id>) with a local user, and a volume and a CIFS share of each name
    String svm(String name, String... shares) {
        String svm = "{'name':'os_%s%s','uuid':'%s%s'}".formatted(name, id, name, id);
        post("/api/svm/svms", svm);
        for (String share : shares) {
            post(VOLUMES, "{'name':'%s','svm':%s}".formatted(share, svm));
            post(SHARES, "{'name':'%s','svm':%s}".formatted(share, svm));
        }
        // One local user per SVM lets the removal test count the users left in each SVM.
        post(USERS, "{'name':'user1','svm':%s}".formatted(svm));
        // Returns <name><id>, which is the SVM's uuid and its name without os_; it is used as the
        // uuid in URIs and as svmName in events.
        return name + id;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms, and the assertion fails the test once 30 s pass with the condition
        // still false.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "state not reached in time");
        }
    }

    static JsonNode policy(String shareName) {
        // path(0) gives a missing node when no policy has that name, which the removal test checks
        // with isMissingNode.
        return records(POLICIES + "?name={name}", shareName).path(0);
    }

    @Test
    void volumePlacedAttachesQosPolicyAndSetsThickProvisioning() throws Exception {
        String plain = "plain" + id, clone = "clone" + id, svm = svm("p", plain);
        // A second volume in the same SVM, marked sharing_by_split, so placement is checked on
        // both kinds of volume.
        post(VOLUMES, "{'name':'%s','svm':{'name':'os_%s','uuid':'%s'},'sharing_by_split':true}".formatted(clone, svm, svm));
        send("VolumePlaced", plain, ",'size':20");
        send("VolumePlaced", clone, ",'size':100,'shareType':'premium'");
        for (String share : new String[] {plain, clone}) {
            await(() -> "volume".equals(records(VOLUMES + "?name={name}", share).at("/0/guarantee/type").asText()));
            assertEquals(policy(share).path("uuid"), records(VOLUMES + "?name={name}", share).at("/0/qos/policy/uuid"));
        }
        // 20 standard gives 200, meaning 10 IOPS per unit of size; 100 premium gives 5000, meaning
        // 50.
        assertEquals(200, policy(plain).at("/fixed/max_throughput_iops").asInt());
        assertEquals(5000, policy(clone).at("/fixed/max_throughput_iops").asInt());
    }

    @Test
    void qosModifiedChangesTheLimitAndOtherEventsAreIgnored() throws Exception {
        post(POLICIES, "{'name':'share%s','fixed':{'max_throughput_iops':1}}".formatted(id));
        post(POLICIES, "{'name':'other%s','fixed':{'max_throughput_iops':1}}".formatted(id));
        send("SomethingElse", "other" + id, ",'size':30");
        send("QosModified", "share" + id, ",'size':30");
        // Size 30 at the standard rate of 10 gives 300.
        await(() -> policy("share" + id).at("/fixed/max_throughput_iops").asInt() == 300);
        // other keeps 1 because the event naming it had an unrecognised type.
        assertEquals(1, policy("other" + id).at("/fixed/max_throughput_iops").asInt());
    }

    @Test
    void volumeRemovedRemovesPolicyAndTheAccountsOfTheLastShare() throws Exception {
        // kept has two shares and emptied has one, so removing k1 leaves a share in its SVM while
        // removing e1 leaves none.
        String kept = svm("k", "k1" + id, "k2" + id), emptied = svm("e", "e1" + id);
        post(POLICIES, "{'name':'k1%s'}".formatted(id));
        post(POLICIES, "{'name':'e1%s'}".formatted(id));
        send("VolumeRemoved", "k1" + id, ",'svmName':'" + kept + "'");
        await(() -> policy("k1" + id).isMissingNode());
        send("VolumeRemoved", "e1" + id, ",'svmName':'" + emptied + "'");
        await(() -> records(USERS + "?svm.uuid={svm}", emptied).isEmpty());
        assertTrue(policy("e1" + id).isMissingNode());
        // The kept SVM's only user survives because share k2 remains.
        assertEquals(1, records(USERS + "?svm.uuid={svm}", kept).size());
    }

    @Test
    void cifsAccountPermittedGrantsTheUsersOfAnotherShare() throws Exception {
        // old and new share one SVM, with old holding two ACL entries; alone is the only share of
        // its SVM.
        String svm = svm("c", "old" + id, "new" + id), lonely = svm("a", "alone" + id);
        post(SHARES + "/%s/old%s/acls".formatted(svm, id), "{'user_or_group':'user1'}");
        post(SHARES + "/%s/old%s/acls".formatted(svm, id), "{'user_or_group':'user2'}");
        post(SHARES + "/%s/alone%s/acls".formatted(lonely, id), "{'user_or_group':'user9'}");
        send("CifsAccountPermitted", "alone" + id, "");
        send("CifsAccountPermitted", "new" + id, "");
        // new receives old's two users in order, while alone keeps its single entry because its
        // SVM has no other share.
        await(() -> records(SHARES + "?name=new{id}", id).at("/0/acls").size() == 2);
        assertEquals("user2", records(SHARES + "?name=new{id}", id).at("/0/acls/1/user_or_group").asText());
        assertEquals(1, records(SHARES + "?name=alone{id}", id).at("/0/acls").size());
    }

    @Test
    void graceTimeIsSetTo15() throws Exception {
        String svm = "os_g" + id;
        // os_g<id> was never created through svm(); the check is false before setVserverGraceTime
        // and true after it.
        assertFalse(volumeConfigService.checkNfsGraceTimeOut15(null, svm, HOST));
        volumeConfigService.setVserverGraceTime(null, svm, HOST);
        assertTrue(volumeConfigService.checkNfsGraceTimeOut15(null, svm, HOST));
    }

    @Test
    void aRefusedSshLoginEndsEachCliCall() {
        // With the wrong SSH password, each call must end within 30 s: both checks return false
        // and setThickProvision throws IOException.
        backend("refusing-cluster", "wrong");
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertFalse(volumeConfigService.checkSpaceGuaranteeStyleVolume("v", "os_v", "refusing-cluster"));
            assertFalse(volumeConfigService.checkNfsGraceTimeOut15(null, "os_v", "refusing-cluster"));
            assertThrows(IOException.class, () -> volumeConfigService.setThickProvision("v", "os_v", "refusing-cluster"));
        });
    }
}
