/*
 * Wraps one BackendInfo row for calls to its cluster. The constructor builds a RestTemplate whose
 * relative URIs resolve against the row's REST URL with basic authentication. records and
 * firstRecordField read the "records" array of JSON collection responses through that template,
 * and the SSH fields are passed through as stored.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.entity.BackendInfo;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;

public class BackendInfoObject {

    private final BackendInfo backendInfo;
    private final RestTemplate restTemplate;

    public BackendInfoObject(BackendInfo backendInfo) {
        this.backendInfo = backendInfo;
        this.restTemplate = new RestTemplateBuilder()
                .rootUri(backendInfo.getRestUrl())
                .basicAuthentication(backendInfo.getRestUser(), backendInfo.getRestPassword())
                .build();
    }

    public String getSshPassword() {
        return backendInfo.getSshPassword();
    }

    public String getSshBackendDestination() {
        return backendInfo.getSshDestination();
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    // the "records" of a collection of the cluster's REST API
    public JsonNode records(String uri, Object... uriVariables) {
        // path never returns null, so a response without "records" gives a missing node, which
        // iterates as empty.
        return restTemplate.getForObject(uri, JsonNode.class, uriVariables).path("records");
    }

    // a field of the first record found, null when there is none
    public String firstRecordField(String field, String uri, Object... uriVariables) {
        // at takes a JSON Pointer such as "/svm/uuid"; a missing record, a missing field or an
        // object value all give null.
        JsonNode value = records(uri, uriVariables).path(0).at(field);
        return value.isValueNode() ? value.asText() : null;
    }
}
