/*
 * Runs a file-service connection check and turns the outcome into a SystemDiagnostic. A 200
 * response body is kept in a static field for FileServiceAdaptor.getFileSizeLimit. Each check
 * clears that field, gets the shared client from FileServiceAdaptor, calls the client's connection
 * endpoint and maps the HTTP status to a message and a suggestion. Diagnostics start as failed
 * with CRITICAL severity. Only a 200 response that grants both read and write permission marks
 * them passed.
 */
package com.solmerex.common.integrations.fileservice.service;

import com.solmerex.common.integrations.fileservice.client.FileServiceClient;
import com.solmerex.common.integrations.fileservice.response.FileServiceTestConnectionResponse;
import com.solmerex.common.systemdiagnostic.SystemDiagnostic;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

public class FileServiceSystemDiagnosticService {

    private static FileServiceTestConnectionResponse lastTestConnectionResponse;

    private FileServiceSystemDiagnosticService() {
    }

    public static SystemDiagnostic testFileServiceAccess() {
        // Cleared first so a failed check leaves no stale response behind. getFileSizeLimit then
        // returns -1.
        lastTestConnectionResponse = null;
        SystemDiagnostic systemDiagnostic = new SystemDiagnostic();
        systemDiagnostic.setName("File Service Connection");
        systemDiagnostic.setSeverity(SystemDiagnostic.Severity.CRITICAL);
        systemDiagnostic.setTestPassed(false);

        FileServiceClient fileServiceClient;
        try{
            // When no client exists yet, getClient builds one and runs a nested
            // testFileServiceAccess before returning. This outer call then repeats the check with
            // the same client.
            fileServiceClient = FileServiceAdaptor.getClient();
        }catch (Exception e){
            // Any exception from getting the client, such as a failed build, is reported as
            // incomplete configuration along with the exception message.
            systemDiagnostic.setMessage("FileService configuration is incomplete");
            systemDiagnostic.setSuggestion("Please update the relevant File Service settings");
            systemDiagnostic.setException(e.getMessage());
            return systemDiagnostic;
        }

        ResponseEntity<FileServiceTestConnectionResponse> responseEntity;
        try{
            responseEntity = fileServiceClient.getFileServiceConnectionResponse();
        }catch (RestClientException e){
            // Only RestClientException is mapped here. Other runtime exceptions from the call
            // reach the caller.
            systemDiagnostic.setMessage("FileService connection error");
            systemDiagnostic.setSuggestion("Please retry after ensuring that a reliable connection is present");
            systemDiagnostic.setException(e.getMessage());
            return systemDiagnostic;
        }

        return parseDiagnosticFromResponse(responseEntity);
    }

    private static SystemDiagnostic parseDiagnosticFromResponse(ResponseEntity<FileServiceTestConnectionResponse> responseEntity) {
        // Starts from a new diagnostic with the same failed CRITICAL defaults as
        // testFileServiceAccess.
        SystemDiagnostic systemDiagnostic = new SystemDiagnostic();
        systemDiagnostic.setName("File Service Connection");
        systemDiagnostic.setSeverity(SystemDiagnostic.Severity.CRITICAL);
        systemDiagnostic.setTestPassed(false);

        HttpStatusCode statusCode = responseEntity.getStatusCode();

        // Only 401 and 200 have their own branches. Any other status, such as 403 or 500, goes to
        // the last branch, which puts the status in the message.
        if(HttpStatus.UNAUTHORIZED.equals(statusCode)){
            systemDiagnostic.setMessage("FileService couldn't authenticate the request sent by the Application");
            systemDiagnostic.setSuggestion("Please verify that (1) the correct FileService account id and secret key are configured, and that (2) the application instance ID has been registered under the correct token user");
        }else if(HttpStatus.OK.equals(statusCode)){
            FileServiceTestConnectionResponse body = responseEntity.getBody();
            // Stored before the permissions are checked, so a 200 reply without write permission
            // still supplies a file size limit.
            lastTestConnectionResponse = body;
            // Boolean.TRUE.equals treats a null permission the same as a denied one.
            if(Boolean.TRUE.equals(body.getReadPermission()) && Boolean.TRUE.equals(body.getWritePermission())){
                systemDiagnostic.setTestPassed(true);
                // The size-limit wording comes from getFileSizeLimit, which reads the body stored
                // just above.
                systemDiagnostic.setMessage(String.format("Application has read and write access to FileService with%s file size limits", (FileServiceAdaptor.getFileSizeLimit() == null) ? " no" : ""));
            }else{
                systemDiagnostic.setMessage("Application does not have the permission to read or write to FileService");
                systemDiagnostic.setSuggestion("Please configure Application with a FileService token account that has both reading and writing permissions.");
            }
        }else{
            systemDiagnostic.setMessage(String.format("FileService responded with %s", statusCode));
            systemDiagnostic.setSuggestion("Please contact Acme Software");
        }

        return systemDiagnostic;
    }

    public static FileServiceTestConnectionResponse getLastTestConnectionResponse() {
        return lastTestConnectionResponse;
    }
}
