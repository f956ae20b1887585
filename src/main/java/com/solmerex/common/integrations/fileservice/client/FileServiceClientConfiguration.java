/*
 * Holds the settings a file service client needs. They are gathered through the nested Builder and
 * copied into final fields by build, so a built configuration never changes. Each Builder setter
 * except minutesBeforeTimeout rejects null or blank input with IllegalArgumentException. build
 * itself checks nothing, so any setter that was never called leaves its field null in the result.
 */
package com.solmerex.common.integrations.fileservice.client;

import org.apache.commons.lang3.StringUtils;

public class FileServiceClientConfiguration {

    /**
     * Every setter returns this for chaining. Calling a setter twice keeps the last value.
     */
    public static class Builder {
        private String fileServiceUrl;
        private String accountId;
        private String secretKey;
        private String instanceId;
        private String applicationName;
        private String databaseName;
        private Integer minutesBeforeTimeout;

        public Builder fileServiceUrl(String fileServiceUrl) {
            if (StringUtils.isBlank(fileServiceUrl)) {
                throw new IllegalArgumentException("File service URL cannot be blank");
            }
            if (fileServiceUrl.endsWith("/") || fileServiceUrl.endsWith("\\")) {
                fileServiceUrl = StringUtils.chop(fileServiceUrl);
            }
            this.fileServiceUrl = fileServiceUrl;
            return this;
        }

        public Builder accountId(Integer accountId) {
            if (accountId == null) {
                throw new IllegalArgumentException("Account Id cannot be null");
            }
            // The id is stored in its decimal string form, so 42 becomes "42". A null id is
            // rejected before it can cause a NullPointerException.
            this.accountId = accountId.toString();
            return this;
        }

        public Builder secretKey(String secretKey) {
            if (StringUtils.isBlank(secretKey)) {
                throw new IllegalArgumentException("Secret key cannot be blank");
            }
            this.secretKey = secretKey;
            return this;
        }

        public Builder instanceId(String instanceId) {
            if (StringUtils.isBlank(instanceId)) {
                throw new IllegalArgumentException("Instance Id cannot be blank");
            }
            this.instanceId = instanceId;
            return this;
        }

        public Builder application(Application application) {
            if (application == null) {
                throw new IllegalArgumentException("Application cannot be null");
            }
            // Only the application's name is kept, not the Application object.
            this.applicationName = application.getName();
            return this;
        }

        public Builder databaseName(String databaseName) {
            if (StringUtils.isBlank(databaseName)) {
                throw new IllegalArgumentException("Database name cannot be blank");
            }
            this.databaseName = databaseName;
            return this;
        }

        /**
         * No validation here, so null is accepted and stored as is.
         */
        public Builder minutesBeforeTimeout(Integer minutesBeforeTimeout) {
            this.minutesBeforeTimeout = minutesBeforeTimeout;
            return this;
        }

        /**
         * No required-field check happens here. Every field left unset stays null.
         */
        public FileServiceClientConfiguration build() {
            return new FileServiceClientConfiguration(this);
        }
    }

    private final String fileServiceUrl;
    private final String accountId;
    private final String secretKey;
    private final String instanceId;
    private final String applicationName;
    private final String databaseName;
    private final Integer minutesBeforeTimeout;

    public String getFileServiceUrl() {
        return fileServiceUrl;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Integer getMinutesBeforeTimeout() {
        return minutesBeforeTimeout;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The constructor copies references to immutable String and Integer values. Later setter calls
     * on the same builder therefore do not affect an already built configuration.
     */
    public FileServiceClientConfiguration(Builder builder) {
        this.fileServiceUrl = builder.fileServiceUrl;
        this.accountId = builder.accountId;
        this.secretKey = builder.secretKey;
        this.instanceId = builder.instanceId;
        this.applicationName = builder.applicationName;
        this.databaseName = builder.databaseName;
        this.minutesBeforeTimeout = builder.minutesBeforeTimeout;
    }
}
