/*
 * Stores BackendInfo rows by host name; findBackendInfo looks one up and returns null when none
 * matches.
 */
package com.kt.io.ncs.entity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackendInfoRepository extends JpaRepository<BackendInfo, String> {

    @Query("select b from BackendInfo b where b.hostName = ?1")
    BackendInfo findBackendInfo(String hostName);
}
