/*
 * A Jackson-mapped holder for the reply to a connection test. Every field is bound to an explicit
 * JSON name. Unknown JSON properties are skipped, so extra server fields do not fail
 * deserialization. All values are boxed types, so a property missing from the JSON stays null
 * instead of defaulting to false or 0.
 */
package com.solmerex.common.integrations.fileservice.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * When this object is serialized, null fields are left out of the JSON entirely.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileServiceTestConnectionResponse {


    @JsonProperty("canRead")
    private Boolean readPermission;

    /**
     * Same renaming as canRead: the JSON key canWrite is bound to writePermission.
     */
    @JsonProperty("canWrite")
    private Boolean writePermission;

    @JsonProperty("fileSizeLimit")
    private Long fileSizeLimit;

    @JsonProperty("temporaryStorageLocationPath")
    private String temporaryStorageLocationPath;

    @JsonProperty("maxMaintainableVersions")
    private Integer maxMaintainableVersions;

    @JsonProperty("inPlaceEditReplacesOriginalVersion")
    private Boolean inPlaceEditReplacesOriginalVersion;

    /**
     * Stays null when the reply has no canRead key, so callers must check for null before
     * unboxing.
     */
    @JsonProperty("canRead")
    public Boolean getReadPermission() {
        return readPermission;
    }

    @JsonProperty("canRead")
    public void setReadPermission(Boolean readPermission) {
        this.readPermission = readPermission;
    }

    @JsonProperty("canWrite")
    public Boolean getWritePermission() {
        return writePermission;
    }

    @JsonProperty("canWrite")
    public void setWritePermission(Boolean writePermission) {
        this.writePermission = writePermission;
    }

    @JsonProperty("fileSizeLimit")
    public Long getFileSizeLimit() {
        return fileSizeLimit;
    }

    @JsonProperty("fileSizeLimit")
    public void setFileSizeLimit(Long fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    @JsonProperty("temporaryStorageLocationPath")
    public String getTemporaryStorageLocationPath() {
        return temporaryStorageLocationPath;
    }

    @JsonProperty("temporaryStorageLocationPath")
    public void setTemporaryStorageLocationPath(String temporaryStorageLocationPath) {
        this.temporaryStorageLocationPath = temporaryStorageLocationPath;
    }

    @JsonProperty("maxMaintainableVersions")
    public Integer getMaxMaintainableVersions() {
        return maxMaintainableVersions;
    }

    @JsonProperty("maxMaintainableVersions")
    public void setMaxMaintainableVersions(Integer maxMaintainableVersions) {
        this.maxMaintainableVersions = maxMaintainableVersions;
    }

    @JsonProperty("inPlaceEditReplacesOriginalVersion")
    public Boolean getInPlaceEditReplacesOriginalVersion() {
        return inPlaceEditReplacesOriginalVersion;
    }

    @JsonProperty("inPlaceEditReplacesOriginalVersion")
    public void setInPlaceEditReplacesOriginalVersion(Boolean inPlaceEditReplacesOriginalVersion) {
        this.inPlaceEditReplacesOriginalVersion = inPlaceEditReplacesOriginalVersion;
    }
}
