/*
 * Holds one FileService file record as JSON maps it. The uuid and version together identify one
 * version of a file, and the other fields are plain values. With NON_NULL, a field left null is
 * left out when the record is written instead of being sent as null.
 */
package com.solmerex.common.integrations.fileservice.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

/**
 * A file record as FileService returns it: its identity (uuid and version) and the values sent for
 * it. Unknown JSON properties are ignored when read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRecordResponse {

    private String uuid;
    /**
     * Boxed, so a version missing from the JSON stays null instead of becoming 0.
     */
    private Integer version;
    private String title;
    private String extensionName;
    /**
     * A count of bytes: in the client test, the ten-character text "hello file" is reported as 10.
     */
    private Long fileSize;
    /**
     * Jackson writes a Date as epoch milliseconds unless the mapper is configured otherwise.
     */
    private Date purgeDate;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Date getPurgeDate() {
        return purgeDate;
    }

    public void setPurgeDate(Date purgeDate) {
        this.purgeDate = purgeDate;
    }
}
