/*
 * Tracks chunked uploads in progress, keyed by the UUID request header, and manages their
 * temporary folders. preHandle registers a new upload when part 0 arrives, creating a folder under
 * the temp location and an empty target file, and marks later parts as in progress.
 * afterCompletion counts finished parts. Once all parts are counted, or once any request fails, it
 * drops the map entry and deletes the upload folder. ChunkFileService reads the same entries
 * through getChunkFileStatuses to place each chunk, and scheduledCleanup removes uploads whose
 * target file has not been touched for five minutes.
 */
package com.solmerex.common.features.chunkedfileupload;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class ChunkedFileUploadInterceptor implements AsyncHandlerInterceptor {

    private static final Log LOGGER = LogFactory.getLog(ChunkedFileUploadInterceptor.class);

    /**
     * Root for all upload folders: the configured location plus the chunked-uploads subfolder,
     * with one folder per UUID below it.
     */
    private final String tempFileLocation;

    public static final String FILE_UUID_HEADER = "X-Chunk-File-UUID";

    public static final String CHUNK_FILE_ID_HEADER = "X-Chunk-File-Part-Number";

    public static final String CHUNK_FILE_TOTAL_HEADER = "X-Chunk-File-Total-Parts";

    public static final String CHUNK_FILE_NAME_HEADER = "X-Chunk-File-Name";

    public static final String CHUNK_FILE_SIZE_HEADER = "X-Chunk-File-Size";

    public static final String CHUNK_SUB_FOLDER = "chunked-uploads";

    /**
     * Static, so every interceptor instance in the JVM shares one upload table; compute calls on
     * it serialize updates for the same UUID.
     */
    private static final ConcurrentHashMap<String, ChunkFileStatusWrapper> inProgressChunkedUploadMap = new ConcurrentHashMap<>();

    public ChunkedFileUploadInterceptor(String tempFileLocation) {
        this.tempFileLocation = tempFileLocation + File.separator + CHUNK_SUB_FOLDER;
        try {
            // Deletes upload folders left over from an earlier run; a failure is only logged, so
            // the interceptor is still created.
            FileUtils.deleteDirectory(new File(this.tempFileLocation));
        } catch (IOException e) {
            LOGGER.error(String.format("Error initializing ChunkedFileUploadInterceptor with location [%s]",
                                       this.tempFileLocation),
                         e);
        }
        LOGGER.info(String.format("ChunkedFileUploadInterceptor initialized with location [%s]", this.tempFileLocation));
    }

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response,
                             Object handler) {
        String uuid = request.getHeader(FILE_UUID_HEADER);

        // compute runs atomically per key, so two chunks of one upload cannot both create a
        // wrapper; an exception thrown inside the lambda leaves preHandle and leaves the map
        // unchanged.
        inProgressChunkedUploadMap.compute(uuid, (id, existingChunkFileStatusWrapper) -> {
            if (existingChunkFileStatusWrapper != null) {
                validateRequest(existingChunkFileStatusWrapper, request);
                ChunkFileStatus chunkFileStatus = new ChunkFileStatus();
                chunkFileStatus.setStatusCode(ChunkFileUploadStatus.IN_PROGRESS);
                // Replaces the slot for this part with a fresh IN_PROGRESS status; a part number
                // outside 0 to totalChunks-1 makes AtomicReferenceArray throw
                // IndexOutOfBoundsException.
                existingChunkFileStatusWrapper.getChunkFileStatuses()
                                              .getAndSet(Integer.parseInt(request.getHeader(CHUNK_FILE_ID_HEADER)),
                                                         chunkFileStatus);
                return existingChunkFileStatusWrapper;
            } else { //new chunk upload request
                LOGGER.info(String.format("%s - New chunk upload started", uuid));
                try {
                    // An unknown UUID starts a new upload; the wrapper constructor rejects any
                    // part other than 0, so a chunk that arrives after its upload was cleaned up
                    // fails here.
                    return new ChunkFileStatusWrapper(request);
                } catch (IOException e) {
                    throw new ChunkFileUploadException("Instantiating chunk upload failed", e);
                }
            }
        });
        return true;
    }

    private void validateRequest(ChunkFileStatusWrapper existingChunkFileStatusWrapper,
                                 HttpServletRequest request) {
        // Compares the total, folder and file name headers against what the first chunk recorded;
        // Java assert statements only run when assertions are enabled in the JVM.
        assert existingChunkFileStatusWrapper.totalChunks == Integer.parseInt(request.getHeader(CHUNK_FILE_TOTAL_HEADER));
        assert StringUtils.equals(existingChunkFileStatusWrapper.chunkFileUpperPath,
                                  tempFileLocation + File.separator + request.getHeader(FILE_UUID_HEADER));
        assert StringUtils.equals(existingChunkFileStatusWrapper.completedFilePath,
                                  existingChunkFileStatusWrapper.chunkFileUpperPath + File.separator
                                          + request.getHeader(CHUNK_FILE_NAME_HEADER));
    }

    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response,
                                Object handler,
                                Exception ex) {
        ChunkFileStatusWrapper chunkFileStatusWrapper =
                inProgressChunkedUploadMap.get(request.getHeader(ChunkedFileUploadInterceptor.FILE_UUID_HEADER));

        if (ex == null) {
            // Each successful chunk adds one to the shared counter; with 4 total parts, the fourth
            // success (value 4) triggers cleanup, whichever part number it carried.
            long partsCompleted = chunkFileStatusWrapper.getPartsCompleted().incrementAndGet();
            // if all the parts successfully finished
            if (partsCompleted == chunkFileStatusWrapper.totalChunks) {
                // Deletes the whole upload folder, including the assembled file, so the handler of
                // the last chunk must finish using that file before the request completes.
                cleanupChunkFileStatuses(request);
            } else {
                // Non-final successes update their part's slot in place; this branch runs only
                // when ex is null, so the slot becomes COMPLETED.
                chunkFileStatusWrapper.getChunkFileStatuses()
                                      .getAndUpdate(Integer.parseInt(request.getHeader(CHUNK_FILE_ID_HEADER)),
                                                    chunkFileStatus -> {
                                                        chunkFileStatus.setStatusCode(ex == null
                                                                                              ? ChunkFileUploadStatus.COMPLETED
                                                                                              : ChunkFileUploadStatus.FAILED);
                                                        return chunkFileStatus;
                                                    });
            }
        } else {
            // Any handler exception ends the whole upload: the entry is removed and its folder
            // deleted, so a later chunk of that UUID is rejected unless it is part 0.
            cleanupChunkFileStatuses(request);
        }
    }

    public void cleanupChunkFileStatuses(HttpServletRequest request) {
        String uuid = request.getHeader(ChunkedFileUploadInterceptor.FILE_UUID_HEADER);
        cleanupChunkFileStatuses(uuid);
    }

    private void cleanupChunkFileStatuses(String uuid) {
        // Returning null from computeIfPresent removes the entry; an absent UUID leaves the map
        // unchanged.
        inProgressChunkedUploadMap.computeIfPresent(uuid, (fileUuid, chunkFileStatusWrapper) -> null);
        String chunkLocation = tempFileLocation + File.separator + uuid;
        // The entry is already gone, but the folder is only deleted if it sits below the root:
        // with root /tmp/chunked-uploads, a UUID of ../other normalizes to /tmp/other and is
        // refused, and an empty UUID resolves to the root itself and is refused too.
        if (!isStrictlyWithin(tempFileLocation, chunkLocation)) {
            LOGGER.error(String.format("Refusing to delete file upload directory [%s]", chunkLocation));
            return;
        }
        File file = new File(chunkLocation);
        try {
            FileUtils.deleteDirectory(file);
        } catch (IOException e) {
            LOGGER.error(String.format("Error deleting file upload directory [%s]", chunkLocation), e);
        }
    }

    /**
     * Intended to be called periodically; it skips uploads whose counter has reached the total and
     * expires the rest by the modification time of their target file.
     */
    public void scheduledCleanup() {
        inProgressChunkedUploadMap.forEach((uuid, chunkFileStatusWrapper) -> {
            if (chunkFileStatusWrapper.partsCompleted.intValue() == chunkFileStatusWrapper.getTotalChunks()) {
                return;
            }
            // Every appended chunk rewrites the target file, so its timestamp shows when the last
            // chunk was written.
            File file = new File(chunkFileStatusWrapper.completedFilePath);
            long lastModifiedTimestamp = FileUtils.lastModifiedUnchecked(file);
            Calendar fileLastModifiedAt = Calendar.getInstance();
            fileLastModifiedAt.setTimeInMillis(lastModifiedTimestamp);
            Calendar fiveMinutesAgo = Calendar.getInstance();
            fiveMinutesAgo.add(Calendar.MINUTE, -5);
            // A file last written six minutes ago falls before the cutoff of five minutes ago, so
            // its upload is removed; one written four minutes ago is kept.
            if (fileLastModifiedAt.before(fiveMinutesAgo)) {
                cleanupChunkFileStatuses(uuid);
                LOGGER.info(String.format("%s - Unresponsive chunk terminated - cutoff was %s, last touched was %s",
                                          uuid,
                                          fiveMinutesAgo,
                                          fileLastModifiedAt));
            }
        });
    }

    /**
     * Returns null for a UUID that was never registered or has already been cleaned up.
     */
    public ChunkFileStatusWrapper getChunkFileStatuses(String fileId) {
        return inProgressChunkedUploadMap.get(fileId);
    }

    /**
     * Both paths are made absolute and normalized before comparing, so .. segments cannot climb
     * out of the base; Path.startsWith compares whole name elements, so /tmp/a-b does not count as
     * within /tmp/a, and a malformed path counts as outside.
     */
    private static boolean isStrictlyWithin(String base, String path) {
        try {
            Path basePath = Paths.get(base).toAbsolutePath().normalize();
            Path resolved = Paths.get(path).toAbsolutePath().normalize();
            return resolved.startsWith(basePath) && !resolved.equals(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public enum ChunkFileUploadStatus {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }

    /**
     * Per-upload state built from the headers of the first chunk; as an inner class it reads the
     * enclosing interceptor's tempFileLocation.
     */
    public class ChunkFileStatusWrapper implements Serializable {

        private final int totalChunks;
        private final String chunkFileUpperPath;
        private final String completedFilePath;
        private final AtomicLong partsCompleted;
        private final AtomicReferenceArray<ChunkFileStatus> chunkFileStatuses;

        public ChunkFileStatusWrapper(HttpServletRequest request) throws IOException {
            partsCompleted = new AtomicLong(0);
            // The first request for a UUID must carry part 0; any other number means the upload's
            // entry is gone or never existed.
            if (Integer.parseInt(request.getHeader(CHUNK_FILE_ID_HEADER)) != 0) {
                throw new ChunkFileUploadException("Chunk received out of order or chunk took too long to send");
            }

            this.totalChunks = Integer.parseInt(request.getHeader(CHUNK_FILE_TOTAL_HEADER));

            ChunkFileStatus chunkFileStatus = new ChunkFileStatus();
            chunkFileStatus.setStatusCode(ChunkFileUploadStatus.IN_PROGRESS);
            // The array length is the declared total, so part numbers must lie between 0 and
            // total-1; a negative total makes this line throw.
            chunkFileStatuses = new AtomicReferenceArray<>(totalChunks);
            chunkFileStatuses.getAndSet(Integer.parseInt(request.getHeader(CHUNK_FILE_ID_HEADER)),
                                        chunkFileStatus);

            chunkFileUpperPath = tempFileLocation + File.separator + request.getHeader(FILE_UUID_HEADER);
            completedFilePath = chunkFileUpperPath + File.separator + request.getHeader(CHUNK_FILE_NAME_HEADER);
            // Rejects UUID or file name headers that would put the folder outside the root or the
            // file outside its folder, e.g. a file name of ../../x, before anything is created on
            // disk.
            if (!isStrictlyWithin(tempFileLocation, chunkFileUpperPath)
                    || !isStrictlyWithin(chunkFileUpperPath, completedFilePath)) {
                throw new ChunkFileUploadException("Invalid chunk file UUID or file name");
            }
            File completedFile = new File(completedFilePath);
            // Creates the empty target file that ChunkFileService appends to and whose timestamp
            // scheduledCleanup checks.
            FileUtils.touch(completedFile);
        }

        public AtomicLong getPartsCompleted() {
            return partsCompleted;
        }

        public AtomicReferenceArray<ChunkFileStatus> getChunkFileStatuses() {
            return chunkFileStatuses;
        }

        public int getTotalChunks() {
            return totalChunks;
        }

        public String getChunkFileUpperPath() {
            return chunkFileUpperPath;
        }

        public String getCompletedFilePath() {
            return completedFilePath;
        }
    }

    /**
     * Status of one part, held in a slot of the wrapper's array; preHandle puts a new object in
     * the slot and afterCompletion changes that object in place.
     */
    public class ChunkFileStatus {
        private ChunkFileUploadStatus statusCode;

        public ChunkFileUploadStatus getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(ChunkFileUploadStatus statusCode) {
            this.statusCode = statusCode;
        }
    }
}
