/*
 * Maven goal model.download fetches one object from an S3 bucket and passes the local copy to
 * installPackage. The required parameters give the credentials, region, bucket and key.
 * downloadPackage builds a client from them and returns the open object stream. execute copies
 * that stream into a file named after s3File in the working directory, installs it, then closes
 * the stream and deletes the file. Subclasses reuse downloadPackage and these parameters without
 * the local install.
 */
package com.ixvedex.packaging;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "model.download")
public class ModelDownload extends AbstractPackage {
    @Parameter(property="aws.accessId", required=true)
    protected String awsAccessId;
    @Parameter(property="aws.secretKey", required=true)
    protected String awsSecretKey;
    @Parameter(property="aws.region", required=true)
    protected String awsRegion;
    @Parameter(property="s3.bucket", required=true)
    protected String s3Bucket;
    @Parameter(property="s3.prefix", required=true)
    protected String s3Prefix;
    @Parameter(property="s3.file", required=true)
    protected String s3File;
    // When set, S3 is reached at this endpoint with path-style access, awsRegion being the signing region
    @Parameter(property="s3.endpoint")
    protected String s3Endpoint;

    /**
     * Builds a client with static credentials for awsRegion, or for s3Endpoint when it is set, and
     * opens the object whose key is s3Prefix and s3File joined with no separator, so the prefix must
     * carry its own slash: prefix models/ and file m.tar.gz give models/m.tar.gz. The caller owns the
     * returned stream and must close it. Any failure, including a region name that Regions.fromName rejects, is rethrown as
     * IllegalArgumentException.
     */
    protected S3ObjectInputStream downloadPackage() {
        try {
            System.out.println("Logging into AWS with awsAccessId: " + awsAccessId);
            AWSCredentials creds = new BasicAWSCredentials(awsAccessId, awsSecretKey);
            System.out.println("Logged into AWS");
            AmazonS3ClientBuilder builder = AmazonS3Client.builder().withCredentials(new AWSStaticCredentialsProvider(creds));
            if (s3Endpoint == null) {
                builder.withRegion(Regions.fromName(awsRegion));
            } else {
                builder.withEndpointConfiguration(new EndpointConfiguration(s3Endpoint, awsRegion)).withPathStyleAccessEnabled(true);
            }
            AmazonS3 s3Client = builder.build();

            System.out.println("Downloading AWS model with bucket: " + s3Bucket + " , prefix: " + s3Prefix + " , and file: " + s3File);
            System.out.println("Downloading from url: " + s3Client.getUrl(s3Bucket, s3Prefix + s3File));

            S3Object model = s3Client.getObject(new GetObjectRequest(s3Bucket, s3Prefix + s3File));
            final S3ObjectInputStream objectContent = model.getObjectContent();

            System.out.println("Downloaded AWS model");
            return objectContent;
        } catch(Exception e) {
            System.out.println("AWS Model Download Failed.");
            throw new IllegalArgumentException(e);
        }
    }
    @Override
    public void execute() throws MojoExecutionException {
        S3ObjectInputStream objectContent = downloadPackage();

        final File outFile = new File(s3File);

        byte[] buffer = new byte[1024];
        try {
            setUpResources();
            int len;
            // Copies in 1024-byte chunks until read returns -1, so installPackage runs only after
            // the whole object is on disk.
            try(OutputStream out = new FileOutputStream(outFile)) {
                while ((len = objectContent.read(buffer)) > -1 ) {
                    out.write(buffer, 0, len);
                }
                out.close();
                installPackage(outFile);
            }
        } catch(Exception e) {
            System.out.println("AWS Model Download Failed.");
            throw new IllegalArgumentException(e);
        } finally {
            try {
                objectContent.close();
            } catch(Exception ioe) {
                System.out.println(ioe);
            }
            try {
                outFile.delete();
            } catch(Exception ioe) {
                System.out.println(ioe);
            }
        }
        System.out.println("Model Installed Successfully");
    }
}
