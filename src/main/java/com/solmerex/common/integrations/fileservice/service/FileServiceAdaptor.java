/*
 * Holds the file-service settings in static fields and lazily builds one shared FileServiceClient
 * from them. init or the individual setters store the values, and any setter whose new value is
 * blank, null or different closes and drops the current client, so the next getClient builds a
 * fresh one from the latest settings. getClient uses double-checked locking on the volatile field.
 * Whenever it finds no client, it also runs a connection test through
 * FileServiceSystemDiagnosticService, whose stored response feeds getFileSizeLimit. init, the
 * setters and the build step all lock the class, so a client cannot be built partway through init.
 */
package com.solmerex.common.integrations.fileservice.service;

import com.solmerex.common.integrations.fileservice.client.Application;
import com.solmerex.common.integrations.fileservice.client.FileServiceClient;
import com.solmerex.common.integrations.fileservice.client.FileServiceClientConfiguration;
import com.solmerex.common.integrations.fileservice.response.FileServiceTestConnectionResponse;

import jakarta.annotation.PreDestroy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FileServiceAdaptor {

    private static String instanceId;
    private static String databaseName;
    private static String url;
    private static Integer accountId;
    private static String secretKey;
    private static Application application;

    private static volatile FileServiceClient fileServiceClient;

    private FileServiceAdaptor() {
    }

    /**
     * Sets the configuration used to build the FileServiceClient. Any changed or blank value invalidates the current client.
     */
    public static synchronized void init(String url, String secretKey, Integer accountId, String instanceId, String databaseConnectionString, Application application) {
        // Each setter compares against the stored value, so calling init again with the same
        // non-blank values keeps the existing client.
        setUrl(url);
        setSecretKey(secretKey);
        setAccountId(accountId);
        setInstanceId(instanceId);
        setApplication(application);
        // A blank connection string leaves the previous databaseName as it was. A non-blank one
        // with no databaseName= part sets it to null and drops the client.
        if (!StringUtils.isBlank(databaseConnectionString)) {
            // Extracts the value following 'databaseName=' up to the next ';'
            Matcher matcher = Pattern.compile("(?<=databaseName=)[^;]*").matcher(databaseConnectionString);
            // For example, "server=db1;databaseName=files;user=app" gives "files". A string ending
            // in "databaseName=" gives the empty string, which counts as blank and also drops the
            // client.
            setDatabaseName(!matcher.find() ? null : matcher.group());
        }
    }

    public static FileServiceClient getClient(){

        // Read once into a local, so an invalidate on another thread cannot turn the returned
        // value into null.
        FileServiceClient client = fileServiceClient;
        // The lock is taken only when no client exists. The second check inside the lock stops two
        // threads that both saw null from each building a client.
        if (client == null){
            synchronized (FileServiceAdaptor.class){
                if (fileServiceClient == null) {
                    // If the build throws, the exception reaches the caller and the field stays
                    // null, so the next call tries again.
                    fileServiceClient = buildFileServiceClient();
                }
                // The connection test that follows calls getClient again. That call finds this
                // client already set and returns it without starting another test.
                client = fileServiceClient;
            }
            // Run a connection test so the latest test connection response is available
            FileServiceSystemDiagnosticService.testFileServiceAccess();
        }

        return client;
    }

    private static FileServiceClient buildFileServiceClient() throws RuntimeException{
        // Reads the static settings as they stand at build time. 1 * 60 sets the timeout to 60
        // minutes.
        FileServiceClientConfiguration clientConfiguration = new FileServiceClientConfiguration.Builder()
                .fileServiceUrl(url)
                .accountId(accountId)
                .secretKey(secretKey)
                .instanceId(instanceId)
                .databaseName(databaseName)
                .application(application)
                .minutesBeforeTimeout(1 * 60)
                .build();

        return new FileServiceClient(clientConfiguration);
    }

    public static Long getFileSizeLimit() {
        // Taken from the last test connection response; -1 if no test has succeeded
        FileServiceTestConnectionResponse response = FileServiceSystemDiagnosticService.getLastTestConnectionResponse();
        // The stored response is cleared at the start of every test and set on any 200 reply, even
        // one without read or write permission. The limit it carries is returned as is.
        return (response == null) ? Long.valueOf(-1L) : response.getFileSizeLimit();
    }

    private static void invalidate() {
        // Runs only from the synchronized setters, so it holds the same class lock as the build
        // step in getClient.
        if (fileServiceClient != null) {
            // Shutdown client safely
            fileServiceClient.closeHttpClientQuietly();
            fileServiceClient = null;
        }
    }

    @PreDestroy
    private void fileServiceClientTeardown() {
        // Closes the HTTP resources but leaves the field set.
        if (fileServiceClient != null){
            // Close the client's HTTP resources quietly
            fileServiceClient.closeHttpClientQuietly();
        }
    }

    public synchronized static void setInstanceId(String instanceId) {
        // A blank value always drops the client, even if it equals the stored one. For example,
        // setInstanceId("a") twice keeps the client after the first call, while setInstanceId("")
        // drops it.
        if(StringUtils.isBlank(instanceId) || !instanceId.equals(FileServiceAdaptor.instanceId)){
            invalidate();
        }

        FileServiceAdaptor.instanceId = instanceId;
    }

    public synchronized static void setDatabaseName(String databaseName) {
        if(StringUtils.isBlank(databaseName) || !databaseName.equals(FileServiceAdaptor.databaseName)){
            invalidate();
        }

        FileServiceAdaptor.databaseName = databaseName;
    }

    public synchronized static void setUrl(String url) {
        if(StringUtils.isBlank(url) || !url.equals(FileServiceAdaptor.url)){
            invalidate();
        }

        FileServiceAdaptor.url = url;
    }

    public synchronized static void setAccountId(Integer accountId) {
        // A null id, or one not equal to the stored Integer, drops the client.
        if(accountId == null || !accountId.equals(FileServiceAdaptor.accountId)){
            invalidate();
        }

        FileServiceAdaptor.accountId = accountId;
    }

    public synchronized static void setSecretKey(String secretKey) {
        if(StringUtils.isBlank(secretKey) || !secretKey.equals(FileServiceAdaptor.secretKey)){
            invalidate();
        }

        FileServiceAdaptor.secretKey = secretKey;
    }

    public synchronized static void setApplication(Application application) {
        // A null application, or one not equal to the stored value, drops the client.
        if(application == null || !application.equals(FileServiceAdaptor.application)){
            invalidate();
        }

        FileServiceAdaptor.application = application;
    }
}
