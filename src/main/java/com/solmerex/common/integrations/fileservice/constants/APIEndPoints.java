/*
 * Relative path templates for the file service's REST endpoints. Each is built from a root prefix,
 * and most contain a {fileId} placeholder. None has a leading slash.
 */
package com.solmerex.common.integrations.fileservice.constants;

public class APIEndPoints {

    /**
     * The private constructor keeps this constants-only holder from being instantiated.
     */
    private APIEndPoints() {}

    //File Root End Point
    private static final String FILE_ROOT = "api/file/";
    private static final String IN_PLACE_EDIT_ROOT = "api/in-place-edit/";

    //File end points
    public static final String CREATE_FILE = FILE_ROOT + "create";
    /**
     * {fileId} must be replaced by an actual id. For example, id 7 turns DOWNLOAD_FILE into
     * "api/file/7/download".
     */
    public static final String FILE_RECORD_BY_ID = FILE_ROOT + "{fileId}";
    public static final String DOWNLOAD_FILE = FILE_ROOT + "{fileId}/download";
    public static final String DELETE_FILE = FILE_ROOT + "{fileId}/delete";
    public static final String DELETE_FILE_VERSIONS = FILE_ROOT + "{fileId}/delete-all-versions";
    public static final String PURGE_FILE = FILE_ROOT + "{fileId}/purge";
    public static final String PURGE_FILE_IMMEDIATELY = FILE_ROOT + "{fileId}/purge-immediately";
    public static final String PURGE_FILE_VERSIONS = FILE_ROOT + "{fileId}/purge-all-versions";

    //In-place edit end points
    public static final String IN_PLACE_EDIT = IN_PLACE_EDIT_ROOT + "{fileId}/edit";
    public static final String IN_PLACE_SECURE_EDIT = IN_PLACE_EDIT_ROOT + "{fileId}/secure-edit";
    public static final String IN_PLACE_SECURE_VIEW = IN_PLACE_EDIT_ROOT + "{fileId}/secure-view";
    public static final String IN_PLACE_SYNC = IN_PLACE_EDIT_ROOT + "{fileId}/sync";

    /**
     * These paths sit outside both roots and carry no file id placeholder.
     */
    public static final String MIGRATE_FILE = "api/file-migration";

    public static final String TOKEN_USER_TEST = "api/token-user-test";
}
