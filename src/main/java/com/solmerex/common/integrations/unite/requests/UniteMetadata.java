/*
 * Flat bean describing an application deployment: its URLs and ports, file storage, mail server, a
 * primary and a rollover LDAP directory, database details and key store settings. Every field is
 * private, with a matching getter and setter that store values unchanged and apply no validation
 * or defaults. Flags and ports use boxed types, so each starts null and can stay null, which is
 * distinct from false or zero.
 */
package com.solmerex.common.integrations.unite.requests;

public class UniteMetadata {

	private String applicationUrl;

	private String contextPath;

	private String currentVersion;

	/**
	 * Boxed Boolean: readers must null-check before using it in a condition, because auto-unboxing
	 * a null sslEnabled throws NullPointerException.
	 */
	private Boolean sslEnabled;

	/**
	 * The plain and SSL ports are separate fields, and nothing ties either one to sslEnabled, so a
	 * caller can set both, one or neither.
	 */
	private Integer applicationPort;

	private Integer applicationSslPort;

	/**
	 * The public-facing flag and its URL are independent; the URL can be set while the flag is
	 * false or null, and the class does not reconcile them.
	 */
	private Boolean applicationPublicFacing;

	private String applicationPublicFacingUrl;

	/**
	 * The storage model is a free-form string with no check against allowed values; the UNC path
	 * beside it is stored whatever the model says.
	 */
	private String fileStorageModel;

	private String fileShareUncPath;

	/**
	 * A single SMTP server string, kept exactly as given with no host or port parsing.
	 */
	private String smtpServer;

	/**
	 * The primary LDAP settings mirror the rollover block below field for field: an enabled flag,
	 * a URL, a domain and a group.
	 */
	private Boolean ldapEnabled;

	private String ldapUrl;

	private String ldapDomain;

	private String ldapGroup;

	/**
	 * The rollover LDAP settings are kept apart from the primary ones; setting either block
	 * neither changes nor requires the other.
	 */
	private Boolean ldapRolloverEnabled;

	private String ldapRolloverUrl;

	private String ldapRolloverDomain;

	private String ldapRolloverGroup;

	/**
	 * All database description fields are strings, including the engine version, so no numeric
	 * parsing or version comparison happens here.
	 */
	private String databaseEngineName;

	private String databaseEngineVersion;

	/**
	 * The two SQL Server fields are set independently of databaseEngineName and are stored even
	 * when a different engine name is reported.
	 */
	private String sqlServerProductUpdateReference;

	private String sqlServerEdition;

	private String databaseServerName;

	private String databaseInstanceName;

	private String databaseSchemaName;

	private String databaseName;

	/**
	 * The trust store type and key store path are plain strings; this class neither opens the file
	 * nor checks the type.
	 */
	private String adTrustStoreType;

	private String javaKeystoreFilePath;

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public void setApplicationUrl(String applicationUrl) {
		this.applicationUrl = applicationUrl;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public Boolean getSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(Boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public Integer getApplicationPort() {
		return applicationPort;
	}

	public void setApplicationPort(Integer applicationPort) {
		this.applicationPort = applicationPort;
	}

	public Boolean getApplicationPublicFacing() {
		return applicationPublicFacing;
	}

	public void setApplicationPublicFacing(Boolean applicationPublicFacing) {
		this.applicationPublicFacing = applicationPublicFacing;
	}

	public String getApplicationPublicFacingUrl() {
		return applicationPublicFacingUrl;
	}

	public void setApplicationPublicFacingUrl(String applicationPublicFacingUrl) {
		this.applicationPublicFacingUrl = applicationPublicFacingUrl;
	}

	public Integer getApplicationSslPort() {
		return applicationSslPort;
	}

	public void setApplicationSslPort(Integer applicationSslPort) {
		this.applicationSslPort = applicationSslPort;
	}

	public String getFileShareUncPath() {
		return fileShareUncPath;
	}

	public void setFileShareUncPath(String fileShareUncPath) {
		this.fileShareUncPath = fileShareUncPath;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public String getDatabaseEngineName() {
		return databaseEngineName;
	}

	public void setDatabaseEngineName(String databaseEngineName) {
		this.databaseEngineName = databaseEngineName;
	}

	public String getDatabaseEngineVersion() {
		return databaseEngineVersion;
	}

	public void setDatabaseEngineVersion(String databaseEngineVersion) {
		this.databaseEngineVersion = databaseEngineVersion;
	}

	public String getSqlServerProductUpdateReference() {
		return sqlServerProductUpdateReference;
	}

	public void setSqlServerProductUpdateReference(String sqlServerProductUpdateReference) {
		this.sqlServerProductUpdateReference = sqlServerProductUpdateReference;
	}

	public Boolean getLdapEnabled() {
		return ldapEnabled;
	}

	public void setLdapEnabled(Boolean ldapEnabled) {
		this.ldapEnabled = ldapEnabled;
	}

	public String getLdapUrl() {
		return ldapUrl;
	}

	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}

	public String getLdapDomain() {
		return ldapDomain;
	}

	public void setLdapDomain(String ldapDomain) {
		this.ldapDomain = ldapDomain;
	}

	public Boolean getLdapRolloverEnabled() {
		return ldapRolloverEnabled;
	}

	public void setLdapRolloverEnabled(Boolean ldapRolloverEnabled) {
		this.ldapRolloverEnabled = ldapRolloverEnabled;
	}

	public String getLdapRolloverUrl() {
		return ldapRolloverUrl;
	}

	public void setLdapRolloverUrl(String ldapRolloverUrl) {
		this.ldapRolloverUrl = ldapRolloverUrl;
	}

	public String getLdapRolloverDomain() {
		return ldapRolloverDomain;
	}

	public void setLdapRolloverDomain(String ldapRolloverDomain) {
		this.ldapRolloverDomain = ldapRolloverDomain;
	}

	public String getLdapGroup() {
		return ldapGroup;
	}

	public void setLdapGroup(String ldapGroup) {
		this.ldapGroup = ldapGroup;
	}

	public String getLdapRolloverGroup() {
		return ldapRolloverGroup;
	}

	public void setLdapRolloverGroup(String ldapRolloverGroup) {
		this.ldapRolloverGroup = ldapRolloverGroup;
	}

	public String getFileStorageModel() {
		return fileStorageModel;
	}

	public void setFileStorageModel(String fileStorageModel) {
		this.fileStorageModel = fileStorageModel;
	}

	public String getSqlServerEdition() {
		return sqlServerEdition;
	}

	public void setSqlServerEdition(String sqlServerEdition) {
		this.sqlServerEdition = sqlServerEdition;
	}

	public String getDatabaseServerName() {
		return databaseServerName;
	}

	public void setDatabaseServerName(String databaseServerName) {
		this.databaseServerName = databaseServerName;
	}

	public String getDatabaseInstanceName() {
		return databaseInstanceName;
	}

	public void setDatabaseInstanceName(String databaseInstanceName) {
		this.databaseInstanceName = databaseInstanceName;
	}

	public String getDatabaseSchemaName() {
		return databaseSchemaName;
	}

	public void setDatabaseSchemaName(String databaseSchemaName) {
		this.databaseSchemaName = databaseSchemaName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getAdTrustStoreType() {
		return adTrustStoreType;
	}

	public void setAdTrustStoreType(String adTrustStoreType) {
		this.adTrustStoreType = adTrustStoreType;
	}

	public String getJavaKeystoreFilePath() {
		return javaKeystoreFilePath;
	}

	public void setJavaKeystoreFilePath(String javaKeystoreFilePath) {
		this.javaKeystoreFilePath = javaKeystoreFilePath;
	}

}
