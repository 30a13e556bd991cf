/*
 * Copies one S3 object to another bucket and key entirely on the server side. copyFile reads the
 * source size with a HEAD request, then uses a single CopyObject call for objects below the
 * configured multipart threshold and a multipart copy otherwise. The multipart path opens an
 * upload on the destination, copies consecutive byte ranges of the source as numbered parts,
 * collects each part's ETag, and completes the upload with that list. MultiPartCopyContext carries
 * the upload id, sizes and locations between those steps, and CopyFileInfo is the caller's
 * description of source and destination.
 */
package com.zenvatro.io.storage;

import com.zenvatro.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.UploadPartCopyRequest;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;

enum S3CopyHelper {
    /**
     * With no constants, the enum is only a holder for static methods.
     */
    ;

    private static final Logger LOGGER = LogManager.getLogger(S3CopyHelper.class);

    /**
     * The HEAD request throws an S3 service exception when the source cannot be read, before
     * anything is written to the destination.
     */
    static void copyFile(S3Client s3Client, CopyFileInfo copyFileInfo) {
        // Get the metadata (size) of the object to be copied
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                .bucket(copyFileInfo.sourceBucket())
                .key(copyFileInfo.sourceKey())
                .build();

        HeadObjectResponse headObjectResponse = s3Client.headObject(headObjectRequest);

        // Objects strictly smaller than the threshold go single-part. With a threshold of 100 MB,
        // a 99 MB object is copied in one call, while an object of exactly 100 MB takes the
        // multipart path.
        if (Configuration.getInstance().getS3MultiPartUploadThreshold() > headObjectResponse.contentLength()) {
            singlePartCopy(s3Client, copyFileInfo);
        } else {
            multiPartCopy(s3Client, copyFileInfo, headObjectResponse);
        }
    }

    private static void singlePartCopy(S3Client s3Client, CopyFileInfo copyFileInfo) {
        LOGGER.debug("Start single-part copy 's3://{}/{}' -> 's3://{}/{}'",
                copyFileInfo.sourceBucket(), copyFileInfo.sourceKey(),
                copyFileInfo.destinationBucket(), copyFileInfo.destinationKey());

        CopyObjectRequest copyObjectRequest = CopyObjectRequest.builder()
                .destinationBucket(copyFileInfo.destinationBucket())
                .destinationKey(copyFileInfo.destinationKey())
                .sourceBucket(copyFileInfo.sourceBucket())
                .sourceKey(copyFileInfo.sourceKey())
                .build();

        s3Client.copyObject(copyObjectRequest);
    }

    private static void multiPartCopy(S3Client s3Client, CopyFileInfo copyFileInfo, HeadObjectResponse headObject) {
        LOGGER.debug("Start multi-part copy 's3://{}/{}' -> 's3://{}/{}'",
                copyFileInfo.sourceBucket(), copyFileInfo.sourceKey(),
                copyFileInfo.destinationBucket(), copyFileInfo.destinationKey());

        MultiPartCopyContext context = startMultiPartCopy(s3Client, headObject, copyFileInfo);

        // Parts are appended in ascending part-number order, which is the order the complete
        // request expects.
        List<CompletedPart> completedParts = new ArrayList<>();
        long position = 0;
        // S3 part numbers start at 1.
        int i = 1;

        // position tracks the start of the next part. With totalSize 250 and partSize 100, the
        // loop runs at positions 0, 100 and 200, creating parts 1 to 3, and stops at 300. partSize
        // must be positive; with zero, position never advances and the loop never ends.
        while (context.totalSize() > position) {
            CompletedPart completedPart = uploadPart(s3Client, context, i);
            completedParts.add(completedPart);

            i++;
            position += context.partSize();
        }

        // This is only reached after every part has succeeded; an exception from any part
        // propagates out of copyFile.
        endMultiPartCopy(s3Client, context, completedParts);
    }

    private static MultiPartCopyContext startMultiPartCopy(S3Client s3Client, HeadObjectResponse headObject, CopyFileInfo copyFileInfo) {
        CreateMultipartUploadRequest createMultipartUploadRequest = CreateMultipartUploadRequest.builder()
                .bucket(copyFileInfo.destinationBucket())
                .key(copyFileInfo.destinationKey())
                .build();

        CreateMultipartUploadResponse multipartUpload = s3Client.createMultipartUpload(createMultipartUploadRequest);
        // The part size is read from Configuration once here, so every part of this copy uses the
        // same value.
        return new MultiPartCopyContext(multipartUpload.uploadId(), headObject.contentLength(), Configuration.getInstance().getS3MultiPartPartSize(),
                copyFileInfo.destinationBucket(), copyFileInfo.destinationKey(), copyFileInfo.sourceBucket(), copyFileInfo.sourceKey());
    }

    private static CompletedPart uploadPart(S3Client s3Client, MultiPartCopyContext context, int partNumber) {
        LOGGER.debug("Upload part #{} for copy 's3://{}/{}' -> 's3://{}/{}'",
                partNumber,
                context.sourceBucket(), context.sourceKey(),
                context.destinationBucket(), context.destinationKey());

        // partSize is a long, so these products are computed in long arithmetic. Ranges are
        // inclusive at both ends, hence the -1. For partSize 100 and totalSize 250, part 3 gives
        // start 200 and end min(250, 300) - 1 = 249, that is bytes=200-249; the min keeps the last
        // part from running past the end of the object.
        long rangeStart = context.partSize() * (partNumber - 1);
        long rangeEnd = Math.min(context.totalSize(), context.partSize() * partNumber) - 1;
        String sourceRange = "bytes=" + rangeStart + "-" + rangeEnd;

        UploadPartCopyRequest request = UploadPartCopyRequest.builder()
                .uploadId(context.uploadId())
                .destinationBucket(context.destinationBucket())
                .destinationKey(context.destinationKey())
                .sourceBucket(context.sourceBucket())
                .sourceKey(context.sourceKey())
                .copySourceRange(sourceRange)
                .partNumber(partNumber)
                .build();

        UploadPartCopyResponse response = s3Client.uploadPartCopy(request);

        // The part number and ETag pair recorded here is what the complete request uses to
        // assemble the parts into the final object.
        return CompletedPart.builder()
                .partNumber(partNumber)
                .eTag(response.copyPartResult().eTag())
                .build();
    }

    private static void endMultiPartCopy(S3Client s3Client, MultiPartCopyContext context, List<CompletedPart> completedParts) {
        CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
                .parts(completedParts)
                .build();

        CompleteMultipartUploadRequest completeMultipartUpload =
                CompleteMultipartUploadRequest.builder()
                        .uploadId(context.uploadId())
                        .bucket(context.destinationBucket())
                        .key(context.destinationKey())
                        .multipartUpload(completedMultipartUpload)
                        .build();

        // The destination object only appears after this call; until then the copied parts are
        // held under the upload id.
        s3Client.completeMultipartUpload(completeMultipartUpload);
    }

    /**
     * Holds an immutable snapshot of one multipart copy, built once in startMultiPartCopy and read
     * by each uploadPart call and by endMultiPartCopy.
     */
    private static class MultiPartCopyContext {
        private final String uploadId;
        private final long totalSize;
        private final long partSize;

        private final String destinationBucket;
        private final String destinationKey;

        private final String sourceBucket;
        private final String sourceKey;

        private MultiPartCopyContext(String uploadId,
                                     long totalSize,
                                     long partSize,
                                     String destinationBucket, String destinationKey,
                                     String sourceBucket, String sourceKey) {
            this.uploadId = uploadId;
            this.totalSize = totalSize;
            this.partSize = partSize;

            this.destinationBucket = destinationBucket;
            this.destinationKey = destinationKey;

            this.sourceBucket = sourceBucket;
            this.sourceKey = sourceKey;
        }

        private String uploadId() {
            return uploadId;
        }

        private long totalSize() {
            return totalSize;
        }

        private long partSize() {
            return partSize;
        }

        private String destinationBucket() {
            return destinationBucket;
        }

        private String destinationKey() {
            return destinationKey;
        }

        private String sourceBucket() {
            return sourceBucket;
        }

        private String sourceKey() {
            return sourceKey;
        }
    }

    static class CopyFileInfo {
        private final String destinationBucket;
        private final String destinationKey;

        private final String sourceBucket;
        private final String sourceKey;

        /**
         * The arguments are destination first, then source; swapping them copies in the wrong
         * direction.
         */
        CopyFileInfo(String destinationBucket, String destinationKey, String sourceBucket, String sourceKey) {
            this.destinationBucket = destinationBucket;
            this.destinationKey = destinationKey;
            this.sourceBucket = sourceBucket;
            this.sourceKey = sourceKey;
        }

        String destinationBucket() {
            return destinationBucket;
        }

        String destinationKey() {
            return destinationKey;
        }

        String sourceBucket() {
            return sourceBucket;
        }

        String sourceKey() {
            return sourceKey;
        }
    }
}
