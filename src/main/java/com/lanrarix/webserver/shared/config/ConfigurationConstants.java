/*
 * Builds help text and prototype strings for cloud template-store locations by joining each
 * scheme's prefix to its semicolon-separated parts. Each prefix constant is the only place its
 * scheme text is written, so changing it updates that scheme's spec and prototype together.
 */
package com.lanrarix.webserver.shared.config;

/**
 * Constants for the configuration screen which are components of default values provided to the user
 * 
 */
public class ConfigurationConstants
{
    // S3 bucket config
    public final static String AWS_S3_PREFIX = "s3:";
    /**
     * Resolves to "Use either s3:bucket;prefix or s3:bucket;prefix;accessKey;privateKey".
     */
    public final static String AWS_S3_SPEC = "Use either " + AWS_S3_PREFIX + "bucket;prefix or "
            + AWS_S3_PREFIX + "bucket;prefix;accessKey;privateKey";
    /**
     * Square brackets mark the optional credential pair, giving
     * "s3:bucket;prefix[;accessKey;privateKey]".
     */
    public final static String AWS_S3_PROTOTYPE = AWS_S3_PREFIX + "bucket;prefix[;accessKey;privateKey]";
    
    // Azure blobs config
    public final static String AZURE_BLOBS_PREFIX = "azureblob:";
    /**
     * The two forms differ only in the trailing account key, which is optional.
     */
    public final static String AZURE_BLOBS_SPEC = "Use either " + AZURE_BLOBS_PREFIX + "containerName;prefix;accountName or "
            + AZURE_BLOBS_PREFIX + "containerName;prefix;accountName;accountKey";
    public final static String AZURE_BLOBS_PROTOTYPE = AZURE_BLOBS_PREFIX + "containerName;prefix;accountName[;accountKey]";
    
    // Google storage bucket config
    public final static String GOOGLE_STORAGE_PREFIX = "google:";
    public final static String GOOGLE_STORAGE_SPEC = "Use either " + GOOGLE_STORAGE_PREFIX + "bucket;prefix;accessKey;secretKey or "
            + GOOGLE_STORAGE_PREFIX + "bucket;prefix;accessKey;secretKey;region=...";
    /**
     * Here the credentials are always required and only the region part is optional, shown with us
     * as its sample value.
     */
    public final static String GOOGLE_STORAGE_PROTOTYPE = GOOGLE_STORAGE_PREFIX + "bucket;prefix;accessKey;secret[;region=us]";
}
