/*
 * Handles the body of one chunked upload request. It reads the upload UUID and part number headers
 * from the current request and looks up the state that ChunkedFileUploadInterceptor registered in
 * preHandle. writeChunk saves the part to its own file in the upload folder, appends it to the
 * target file and deletes the part file. isFinalChunk tells the handler whether this part is the
 * last one. Both methods must run on a request thread, because they take the request from
 * RequestContextHolder.
 */
package com.solmerex.common.features.chunkedfileupload;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ChunkFileService {

    @Autowired
    private ChunkedFileUploadInterceptor chunkedFileUploadInterceptor;

    public boolean isFinalChunk() {
        HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        String fileUUID = request.getHeader(ChunkedFileUploadInterceptor.FILE_UUID_HEADER);
        ChunkedFileUploadInterceptor.ChunkFileStatusWrapper chunkFileStatuses =
                chunkedFileUploadInterceptor.getChunkFileStatuses(fileUUID);
        int chunkPart = Integer.parseInt(request.getHeader(ChunkedFileUploadInterceptor.CHUNK_FILE_ID_HEADER));
        // Subtracts one because parts are numbered from 0: with 4 total parts, part 3 is the final
        // one.
        return chunkPart == (chunkFileStatuses.getTotalChunks() - 1);
    }

    public File writeChunk(MultipartFile multipartChunk) {
        HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        String fileUUID = request.getHeader(ChunkedFileUploadInterceptor.FILE_UUID_HEADER);
        ChunkedFileUploadInterceptor.ChunkFileStatusWrapper chunkFileStatusWrapper =
                chunkedFileUploadInterceptor.getChunkFileStatuses(fileUUID);
        int chunkPart = Integer.parseInt(request.getHeader(ChunkedFileUploadInterceptor.CHUNK_FILE_ID_HEADER));

        // The part is staged at upload folder plus part number, e.g. part 2 of upload abc is
        // written to .../chunked-uploads/abc/2.
        File chunkFile = new File(chunkFileStatusWrapper.getChunkFileUpperPath() + File.separator + chunkPart);
        try {
            FileUtils.touch(chunkFile);
            multipartChunk.transferTo(chunkFile);
        } catch (IOException e) {
            throw new ChunkFileUploadException("Unable to initialize file", e);
        }

        try (FileInputStream chunkFileInputStream = new FileInputStream(chunkFile);
             FileChannel chunkFileChannel = chunkFileInputStream.getChannel();
             FileOutputStream finalFileOutputStream = new FileOutputStream(chunkFileStatusWrapper.getCompletedFilePath(),
                                                                           true);
             FileChannel finalFileChannel = finalFileOutputStream.getChannel()) {
            // The output stream is opened in append mode, so bytes land in the order writeChunk is
            // called; parts must be written in sequence for the target file to be reassembled
            // correctly.
            chunkFileChannel.transferTo(0, chunkFileChannel.size(), finalFileChannel);
        } catch (IOException e) {
            throw new ChunkFileUploadException(e);
        }

        chunkFile.delete();

        // The returned file lives in the upload folder that afterCompletion deletes once every
        // part is counted, so the caller has to use it before the last request completes.
        return new File(chunkFileStatusWrapper.getCompletedFilePath());
    }
}
