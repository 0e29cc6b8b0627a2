package com.talsatra.dl.repo;

import java.util.Map;

public interface PersistenceMetadata {
  String getIdPropertyName();

  /**
   * Id is set by the Repo, not by the application code.
   */
  boolean isGeneratedId();

  /**
   * Null or empty implies that the data is not versioned. Note that isGeneratedId=false does not imply versioned=true
   */
  String getVersionPropertyName();

  /**
   * Expected to agree with getVersionPropertyName: true only when that name is neither null nor
   * empty.
   */
  boolean isVersioned();

  /**
   * Versioning is set by the Repo, not by the application code, thus it makes no sense to be true if
   * isVersioned()==false.
   */
  boolean isGeneratedVersion();

  long getTtlMsBeforeDeletion();

  /**
   * PersistenceMetadataImpl treats this as getTtlMsBeforeDeletion() > 0.
   */
  boolean isAutomaticDeletionEnabled();

  Map<String, String> getTextProperties();

  Map<String, Object> toJsonMap();
}
