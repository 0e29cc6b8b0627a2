/*
 * Carries the names and versions of a store's server and of its client as four fixed strings; only
 * the server version has a getter, while toString pairs each name with its version, as in
 * server=name version.
 */
package com.talsatra.dl.repo;

/**
 * Describes the store behind a Repo and the client used to reach it.
 */
public class RepoMetadata {

  private final String serverName;
  private final String serverVersion;
  private final String clientName;
  private final String clientVersion;

  public RepoMetadata(String serverName, String serverVersion, String clientName, String clientVersion) {
    this.serverName = serverName;
    this.serverVersion = serverVersion;
    this.clientName = clientName;
    this.clientVersion = clientVersion;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  @Override
  public String toString() {
    return "RepoMetadata{server=" + serverName + " " + serverVersion + ", client=" + clientName + " "
        + clientVersion + "}";
  }
}
