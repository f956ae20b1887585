/*
 * Holds the absolute addresses of the remote service's endpoints as string constants. Each one
 * joins the root, the versioned product path and a resource name. Every piece is a static final
 * literal, so each result is a compile-time constant. Classes that static-import them, such as the
 * two clients, therefore inline the values when compiled and must be recompiled after a change
 * here.
 */
package com.solmerex.common.integrations.unite.constants;

public class APIEndPoints {
  public static final String UNITE_ROOT = "https://unite.vendor.example/";
  public static final String UNITE_ROOT_DEVELOPMENT = "http://localhost:8085/";
  /**
   * Every endpoint except ping is built on this versioned path, so changing it moves all of them
   * together.
   */
  private static final String UNITE_PRODUCT_ROOT = "api/products/v4/";

  private static final String LICENSE_API = "license";
  private static final String SYNC_METADATA_API = "sync-metadata";
  private static final String SYNC_METRICS_API = "sync-metrics";
  private static final String SYNC_ERRORS_API = "sync-errors";
  private static final String SYNC_ENCRYPTION_KEY_API = "sync-fs-encryption-key";
  /**
   * {hash} is a URI template variable, so whoever builds this URI must supply a value for it.
   */
  private static final String SYNC_RESOLVED_ERRORS_API = "error/{hash}";
  private static final String SYNC_INTEGRATION_API = "sync-integrations";
  private static final String SYNC_USER_DEVICES_API = "sync-user-devices";

  private static final String APPLICATION_VERSIONS_API = "application-version";
  private static final String APPLICATION_URL_LINKS_API = "application-url-link";
  private static final String APPLICATION_FILE_LINKS_API = "application-file-link";

  /**
   * Ping sits directly under the root, outside the versioned product path.
   */
  public static final String PING = UNITE_ROOT + "api/ping";
  public static final String LICENSE = UNITE_ROOT + UNITE_PRODUCT_ROOT + LICENSE_API;
  public static final String SYNC_METADATA = UNITE_ROOT + UNITE_PRODUCT_ROOT + SYNC_METADATA_API;
  public static final String SYNC_METRICS = UNITE_ROOT + UNITE_PRODUCT_ROOT + SYNC_METRICS_API;
  public static final String SYNC_ERRORS = UNITE_ROOT + UNITE_PRODUCT_ROOT + SYNC_ERRORS_API;
  public static final String SYNC_FILE_SERVICE_ENCRYPTION_KEY =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + SYNC_ENCRYPTION_KEY_API;
  public static final String SYNC_RESOLVED_ERRORS =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + SYNC_RESOLVED_ERRORS_API;
  public static final String SYNC_INTEGRATION = UNITE_ROOT + UNITE_PRODUCT_ROOT + SYNC_INTEGRATION_API;
  public static final String SYNC_USER_DEVICES = UNITE_ROOT + UNITE_PRODUCT_ROOT + SYNC_USER_DEVICES_API;

  public static final String APPLICATION_URL_LINKS =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + APPLICATION_URL_LINKS_API;

  /**
   * The {id} segment is filled with the id that UniteResourcesClient passes to getURI, and the
   * same applies to the download endpoint below.
   */
  public static final String APPLICATION_URL_LINKS_GENERATE =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + APPLICATION_URL_LINKS_API + "/{id}/generate";

  public static final String APPLICATION_FILE_LINKS_DOWNLOAD =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + APPLICATION_FILE_LINKS_API + "/{id}/download";

  public static final String APPLICATION_FILE_LINKS =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + APPLICATION_FILE_LINKS_API;

  public static final String RELEASE_NOTES =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + APPLICATION_VERSIONS_API + "/release-notes";

  public static final String FULL_RELEASE_NOTES =
      UNITE_ROOT + UNITE_PRODUCT_ROOT + APPLICATION_VERSIONS_API + "/download-full-release-notes";

  /**
   * The private constructor stops instantiation; the class only holds constants.
   */
  private APIEndPoints() {}
}
