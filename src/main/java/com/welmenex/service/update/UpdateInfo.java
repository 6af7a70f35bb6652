/*
 * Holds the fields UpdateChecker reads from the latest-release reply.
 */
package com.welmenex.service.update;

public final class UpdateInfo {
    int id;
    String code;
    int version;
    String versionName;
    String name;
    String latestChanges;
    public String updateLink;
}
