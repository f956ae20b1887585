/*
 * Declares fixed UUID identifiers, one per application, as public constants parsed from literal
 * strings when the class is initialized.
 */
package com.solmerex.common.integrations.unite.constants;

import java.util.UUID;

public class Applications {
  /**
   * UUID.fromString throws IllegalArgumentException on a malformed string. Here that would fail
   * initialization of the whole class, so every literal must remain a well-formed UUID.
   */
  public static final UUID BLUETEAM_CLASSIC_APPLICATION_ID =
      UUID.fromString("63d36678-d916-43fa-91e5-0cce5b7958c9");
  public static final UUID CASEINFO_APPLICATION_ID =
      UUID.fromString("aa55a5ba-a235-4e63-a561-f1ff949d0ae1");
  public static final UUID CRIMENTEL_WEB_APPLICATION_ID =
      UUID.fromString("168ca42e-c88c-4739-a689-df7ad9b7723b");
  public static final UUID CRIMENTEL_WINDOWS_APPLICATION_ID =
      UUID.fromString("6efccacc-33e7-43d1-9473-e25ccef703da");
  public static final UUID IAPRO_WINDOWS_APPLICATION_ID =
      UUID.fromString("08587dfd-9713-402c-b59e-fdb43b23b44b");
  /**
   * Each numbered constant has its own literal value, so a new numbered entry needs its own UUID
   * and cannot be worked out from its neighbours.
   */
  public static final UUID IAPRO_WINDOWS_71_APPLICATION_ID =
          UUID.fromString("e8936ac5-3d7d-456f-bada-0b478645a367");
  public static final UUID IAPRO_WINDOWS_72_APPLICATION_ID =
          UUID.fromString("61c7fd1c-a01d-4540-9952-7500799110c1");
  public static final UUID IAPRO_WINDOWS_73_APPLICATION_ID =
          UUID.fromString("322b8227-c93a-49db-b649-2638faedc8b9");
  public static final UUID IAPRO_WINDOWS_74_APPLICATION_ID =
          UUID.fromString("775e6c9e-181b-415d-8a99-a197824654e8");
  public static final UUID IAPRO_WINDOWS_75_APPLICATION_ID =
          UUID.fromString("20b3b68a-78e5-4f11-a396-71ca1eae0d9c");
  public static final UUID IAPRO_WINDOWS_76_APPLICATION_ID =
          UUID.fromString("ff62976f-6dc5-4c7f-8818-40e907a9c946");

  /**
   * Compare these with equals, not ==, since UUID is an object and == checks identity rather than
   * value.
   */
  public static final UUID BLUETEAM_NEXTGEN_APPLICATION_ID =
      UUID.fromString("005443b1-797e-4019-a90b-31a5acab0d45");
  public static final UUID CI_MANAGER_APPLICATION_ID =
      UUID.fromString("a9807ae3-db95-4461-8820-6d8f007cf1c6");
  public static final UUID CRIMENTEL_GIS_APPLICATION_ID =
      UUID.fromString("19e8aa09-512c-4a46-a922-46127e69caf1");
  public static final UUID CRIMENTEL_NEXTGEN_APPLICATION_ID =
      UUID.fromString("d8dc0991-24c1-4d4a-a484-7fb883f2e6ca");
  public static final UUID EIPRO_APPLICATION_ID =
      UUID.fromString("59d7323c-8a46-4a4a-8c82-8fa3171ea9c5");
  public static final UUID FILE_SERVICE_APPLICATION_ID =
      UUID.fromString("8d88eeb5-fd6e-4aba-ac3b-60274e6b0ed2");
  public static final UUID IAPRO_NEXTGEN_APPLICATION_ID =
      UUID.fromString("6f4ffb05-f47d-4e62-8039-98b9d679dacc");
  public static final UUID MAKENOTE_APPLICATION_ID =
      UUID.fromString("3826743d-c1b2-478f-908a-6ce8cc8ec5e5");
  public static final UUID PUBLIC_PORTAL_APPLICATION_ID =
      UUID.fromString("2f520b54-70d1-4a91-8b9a-1e87675c3123");
  public static final UUID TOPCOP_GIS_APPLICATION_ID =
      UUID.fromString("ee8a5be2-2054-4a22-b811-8d00cb12b800");
  public static final UUID UOF_REPORTING_APPLICATION_ID =
      UUID.fromString("2ab62d28-989f-4718-9136-599e5207f0f4");

  /**
   * The private constructor stops instantiation; the class only holds constants.
   */
  private Applications() {}
}
