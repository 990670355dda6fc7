/*
 * Reacts to storage events arriving on the "input" stream binding, choosing a handler by the
 * message's "type" header, and turns each event into calls against the share, QoS policy, CIFS
 * account and volume-config services for the backend named in the event. Each typed handler starts
 * its own thread and returns at once, so events are processed concurrently and in no guaranteed
 * order relative to each other. A placed volume gets a new QoS policy and is then pushed to a
 * "volume" space guarantee. A removed volume loses its policy and, if it was the SVM's last CIFS
 * share, the SVM's CIFS accounts. A newly permitted CIFS share receives, user by user, the user
 * ids read from the ACLs of another share.
 */
package com.kt.io.ncs.kafka;

import com.kt.io.ncs.events.CifsAccountPermitted;
import com.kt.io.ncs.events.QosModified;
import com.kt.io.ncs.events.VolumePlaced;
import com.kt.io.ncs.events.VolumeRemoved;
import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.services.VolumeConfigService;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class KafkaListener {

    private static final Logger log = LoggerFactory.getLogger(KafkaListener.class);

    /**
     * Upper bound on setThickProvision calls per VolumePlaced event; the check-and-set loop below
     * gives up with an IOException once this many calls have not produced a "volume" space
     * guarantee.
     */
    private static final int THICK_PROVISION_TRIES = 5;

    @Autowired
    ShareService shareService;

    @Autowired
    QosPolicyService qosPolicyService;

    @Autowired
    CifsAccountService cifsAccountService;

    @Autowired
    VolumeConfigService volumeConfigService;

    /**
     * Handles a placed volume: resolves the share's UUID, SVM name and SVM UUID on the backend
     * host, creates and attaches a QoS policy sized from the event, then enforces thick
     * provisioning.
     */
    @StreamListener(target = "input", condition = "headers['type']=='VolumePlaced'")
    public void handle(@Payload VolumePlaced volumePlaced) {
        // Work runs on a fresh thread so the remote CLI calls and their sleeps never block the
        // stream consumer; exceptions are logged in the thread and never reach the binder.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] VolumePlaced : " + volumePlaced.getShareName());
                String shareName = volumePlaced.getShareName();
                String shareType = volumePlaced.getShareType();
                String hostName = volumePlaced.getBackendHost();
                int size = volumePlaced.getSize();
                String shareUuid = shareService.shareIdGetByName (shareName, hostName);
                String svmName = shareService.svmNameGetByShareId(shareUuid, hostName);
                String svmUuid = shareService.svmIdGetByShareId(shareUuid, hostName);

                
                // The policy is created first and then looked up again by share name to get its
                // UUID, which patchQosVolume needs to attach it to the share's volume.
                String responseMakingPolicy = qosPolicyService.policyMaker(svmUuid, shareName, shareType, size, hostName);
                System.out.println(responseMakingPolicy);
                String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
                qosPolicyService.patchQosVolume(shareUuid, policyUuid, hostName);
                // Trace with a backend that never reports "volume": failed check 1 sets i to 1 and
                // calls setThickProvision; checks 2 to 5 log retries #2 to #5 and call it again;
                // check 6 makes i 6, which exceeds 5, so the loop throws after exactly 5 set
                // attempts.
                int i = 0;
                try {                	             	
                	log.info("checking thick provisioning ...");
					while (!volumeConfigService.checkSpaceGuaranteeStyleVolume(shareName,svmName,hostName)) {
						if(i++ > 0)
							log.info("set thick provision ... retry #{}", i);
						if(i > THICK_PROVISION_TRIES)
							throw new IOException("space guarantee is still not volume after " + THICK_PROVISION_TRIES + " tries");
						volumeConfigService.setThickProvision(shareName,svmName,hostName);
					}
                	
				} catch (IOException | InterruptedException e) {					
					// An IOException from the retry cap, the CLI session or the check, or an
					// InterruptedException from the sleeps in setThickProvision, ends the thread
					// here; the QoS policy attached above stays in place.
					e.printStackTrace();
					log.error("Volume Config setting Error");
				}
            }
        });
        thread.start();

    }

    /**
     * Handles a QoS change: finds the policy named after the share on the backend host and
     * rewrites it with the event's share type and size.
     */
    @StreamListener(target = "input", condition = "headers['type']=='QosModified'")
    public void handle(@Payload QosModified qosModified) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] QosModified : " + qosModified.getShareName());
                if (qosModified == null) return;
                String shareName = qosModified.getShareName();
                String shareType = qosModified.getShareType();
                String hostName = qosModified.getBackendHost();
                int size = qosModified.getSize();
                String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
                qosPolicyService.policyModify(policyUuid, shareType, size, hostName);
            }
        });
        thread.start();
    }

    /**
     * Handles a removed volume: deletes the share's QoS policy, then removes all CIFS accounts on
     * the SVM when no other CIFS share remains there.
     */
    @StreamListener(target = "input", condition = "headers['type']=='VolumeRemoved'")
    public void handle(@Payload VolumeRemoved volumeRemoved) {
    	
    	
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] VolumeRemoved : " + volumeRemoved.getShareName());
                if (volumeRemoved == null) return;

                String shareName = volumeRemoved.getShareName();
                // The event carries the SVM name without its backend prefix, so "os_" is prepended
                // before any lookup; an event SVM "abc" is looked up as "os_abc".
                String svmName = "os_" + volumeRemoved.getSvmName();
                String response = "";
                String hostName = volumeRemoved.getBackendHost();

                // The policy is removed by UUID, found through the same share-name lookup used
                // when it was created.
                String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
                qosPolicyService.policyRemove(policyUuid, hostName);
                
                String svmUuid = cifsAccountService.svmUuidGetByName(svmName, hostName);
                // A null UUID means the SVM was not found, and the account cleanup is skipped
                // entirely.
                if (svmUuid != null) {
                    ArrayList<String> shareNames = cifsAccountService.cifsShareListBySvmUuid(svmUuid, hostName);
                    shareNames.remove(shareName);  // remove a share scheduled for removal
                    // Example: if the SVM lists shares [a, b] and a is being removed, one share
                    // remains and accounts are kept; if it lists only [a], the list becomes empty
                    // and every CIFS account is removed.
                    if (shareNames.size() == 0) {
                        try {
                            response = cifsAccountService.cifsAccountRemoveAll(svmName, hostName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Logs the account-removal response, or the empty string when no removal took
                // place.
                log.debug(response);
            }
        });
        thread.start();
    }

    /**
     * Handles a permitted CIFS share: takes the user ids from the ACLs of another share and grants
     * each of them on this share through the SVM the share belongs to.
     */
    @StreamListener(target = "input", condition = "headers['type']=='CifsAccountPermitted'")
    public void handle(@Payload CifsAccountPermitted cifsAccountPermitted) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] CifsAccountPermitted : " + cifsAccountPermitted.getShareName());
                if (cifsAccountPermitted == null) return;
                String shareName = cifsAccountPermitted.getShareName();
                String hostName = cifsAccountPermitted.getBackendHost();

                String shareUuid = shareService.shareIdGetByName(shareName, hostName);
                String svmName = shareService.svmNameGetByShareId(shareUuid, hostName);
                // A share with no resolvable SVM cannot be granted anything, so the handler stops.
                if (svmName == null) {
                    log.debug("svmName is null");
                    return;
                }

                ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, hostName);
                // The new share may already appear in the list, so it is dropped to make sure the
                // sample below is a different share whose users are copied.
                shareList.remove(shareName); // remove a share scheduled for creation
                if (shareList == null || shareList.size() == 0) {
                    log.debug("share list has no values");
                    return;
                }
                // Only the first remaining share is sampled; its local users are taken as the set
                // to grant on the new share.
                String sampleShare = shareList.get(0);

                Acls acls;
                try {
                    acls = cifsAccountService.localUserInfo(sampleShare, hostName);
                } catch (IOException e) {
                    log.debug(e.getMessage());
                    return;
                }

                if (acls.getUserIds() == null) {
                    log.debug(shareName + "has no acls");
                    return;
                }
                // Grants are applied one user at a time; the first IOException or
                // InterruptedException ends the thread, leaving the users after it ungranted.
                for (String userId : acls.getUserIds()) {
                    try {
                        cifsAccountService.cifsPermissionOperator (svmName, shareName, userId, hostName);
                    } catch (IOException e) {
                        log.debug(e.getMessage());
                        return;
                    } catch (InterruptedException e) {
                        log.debug(e.getMessage());
                        return;
                    }

                }
            }
        });
        thread.start();
    }

    /**
     * Untyped payloads bound as String end here and are dropped without logging.
     */
    @StreamListener(target = "input")
    public void handle(@Payload String unknownEvent) {
        //Do nothing
    }
}
